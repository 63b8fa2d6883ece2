/*
 * Supplies a base fragment with a WebViewClient that mirrors a WebView's page loads onto a
 * progress bar and a reload button, and passes load start and finish on to an optional listener. A
 * load start shows the bar and hides the reload button unless the page is the blank page. A finish
 * hides the bar. A load error swaps in a blank page, shows a snackbar and reveals the reload
 * button. The client is an inner class, so it reads the enclosing fragment's activity and detached
 * state.
 */
package io.norvito.aadhaar.ui.fragments;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import io.norvito.aadhaar.debug.AadhaarLog;
import io.norvito.aadhaar.ui.views.AadhaarSnackbar;

public class BaseFragment extends Fragment{
    public class AadharWebViewClient extends WebViewClient {
        private final String TAG  = AadharWebViewClient.class.getSimpleName();
        private final ProgressBar mProgressbar;
        private final Button mReloadButton;
        private final PageStateListener mPageStateListener;

        /**
         * The listener may be null; each callback checks it before forwarding.
         */
        public AadharWebViewClient(ProgressBar _bar, Button _reload, PageStateListener listener) {
            mProgressbar = _bar;
            mReloadButton = _reload;
            mPageStateListener = listener;
        }

        /**
         * Same as the three-argument form with no listener, so only the bar and button react to
         * loads.
         */
        public AadharWebViewClient(ProgressBar _bar, Button _reload) {
            this(_bar, _reload, null);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Hiding the reload button here clears it when a failed page is retried. The blank page
            // that onReceivedError loads in place of the error page keeps it.
            mProgressbar.setVisibility(View.VISIBLE);
            if (!"about:blank".equals(url)) mReloadButton.setVisibility(View.GONE);
            if (mPageStateListener != null) {
                mPageStateListener.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // This also runs for the blank page loaded after an error, so the bar is hidden then
            // too.
            mProgressbar.setVisibility(View.GONE);
            if (mPageStateListener != null) {
                mPageStateListener.onPageFinished(view, url);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Certificate errors are never ignored; the default handling cancels the load.
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The blank page is loaded before any UI work, so it replaces the failed page even
            // when the fragment is gone.
            view.loadUrl("about:blank");
            AadhaarLog.d(TAG, "received error");
            // The snackbar and button are touched only while the fragment still has an activity
            // and is not detached; otherwise the error is only logged.
            if (getActivity() != null && !isDetached()) {
                if (view.getRootView() != null) {
                    AadhaarSnackbar.make(view.getRootView(), "Network Error! Please check your connection and try again later.",
                            Snackbar.LENGTH_SHORT).show();
                }
                mReloadButton.setVisibility(View.VISIBLE);
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    public interface PageStateListener {
        public void onPageFinished(WebView view, String url);

        public void onPageStarted(WebView view, String url, Bitmap favicon);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
