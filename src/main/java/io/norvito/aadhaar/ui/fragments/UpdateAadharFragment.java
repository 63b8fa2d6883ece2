/*
 * Shows the UIDAI self-service update page in an AdvancedAadharWebView. After each page finishes
 * loading, it runs a script that writes the stored Aadhaar number, with any '/' removed, into the
 * page element whose id is aadhaarNum. The number is read once in onCreateView and captured by the
 * page listener, which is handed to AadharWebViewClient along with the progress bar and retry
 * button. The web view's resume, pause, destroy and activity-result calls are forwarded from the
 * matching fragment callbacks. Activity results reach this fragment through
 * UpdateAadharGroupFragment.
 */
package io.norvito.aadhaar.ui.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import io.norvito.aadhaar.R;
import io.norvito.aadhaar.ui.views.AdvancedAadharWebView;
import io.norvito.aadhaar.utils.DB;

public class UpdateAadharFragment extends BaseFragment {

    private static final String TAG = UpdateAadharFragment.class.getSimpleName();

    private AdvancedAadharWebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup view = (ViewGroup)inflater.inflate(R.layout.fragment_update_aadhar, container, false);
        mWebView = (AdvancedAadharWebView) view.findViewById(R.id.update_aadhar_view);
        final ProgressBar bar = (ProgressBar)view.findViewById(R.id.progress_bar);
        final Button tryAgain = (Button) view.findViewById(R.id.reload_page_button);
        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reloads the same start URL that onCreateView loads.
                mWebView.loadUrl("https://ssup.uidai.gov.in/web/guest/update");
            }
        });

        // The empty default stands for no stored number; the loop below then adds nothing.
        String aadhaarNum = DB.get(getActivity()).getString(DB.AADHAR_NUMBER, "");
        StringBuilder sb = new StringBuilder();
        if (!aadhaarNum.isEmpty()) {
            int j = aadhaarNum.length();
            // Every '/' is dropped and the other characters are kept in order, so "12/34" becomes
            // "1234".
            for (int i = 0; i < j; i++) {
                if (aadhaarNum.charAt(i) != '/') {
                    sb.append(aadhaarNum.charAt(i));
                }
            }
        }
        mWebView.canGoBack();
        mWebView.setWebViewClient(new AadharWebViewClient(bar, tryAgain, new PageStateListener() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // NOOP
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // getActivity is null once the fragment is detached, and the injection is then
                // skipped.
                if (getActivity() != null) {
                    final StringBuilder javaScriptCallback = new StringBuilder();

                    // The script is an immediately invoked function: it declares its helpers and
                    // then calls insertAadhaarNum, so nothing it defines lands in the page's
                    // global scope.
                    javaScriptCallback.append("(function(){").append("function insertAadhaarNum(aadhar_num) {").
                            append("  document.getElementById('aadhaarNum').value=aadhar_num;").append("}").append(
                            "function cleanupUpdatePage() {"). append(

                            "  document.getElementsByClassName('ssup-header')[0].style.display = 'none';").append(
                            "  document.getElementsByClassName('ssup-footer')[0].style.display = 'none';").append(
                            "  document.getElementsByClassName('refresh')[0].style.display = 'none';").append(
                            "  var imgs = document.getElementsByTagName('img');").append(
                            "  for (var i = 0; i < imgs.length; ++i) {").append(
                            "    if (imgs[i].src == 'https://ssup.uidai.gov.in/ResidentUpdate-portlet/images/Image1.png') {").append(
                            "      imgs[i].style.display = 'none';").append(
                            "      break;").append(
                            "    }").append(
                            "  }").append(
                            "  var portletColumns = document.getElementsByClassName('portlet-column');").append(
                            "  for (var i = 0; i < portletColumns.length; ++i) {").append(
                            "    portletColumns[i].classList.remove('portlet-column');").append(
                            "  }").append(
                            "  var aui30s = document.getElementsByClassName('aui-w30');").append(
                            "  for (var i = 0; i < aui30s.length; ++i) {").append(
                            "    aui30s[i].classList.remove('aui-w30');").append(
                            "  }").append(
                            "  var layouts = document.getElementsByClassName('portlet-layout');").append(
                            "  for (var i = 0; i < layouts.length; ++i) {").append(
                            "    layouts[i].style.display = 'block';").append(
                            "  }").append(
                            "  var metaTag=document.createElement('meta');").append(
                            "  metaTag.name = 'viewport';").append(
                            "  metaTag.content = 'width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0';").append(
                            "  document.getElementsByTagName('head')[0].appendChild(metaTag);").append("}");

                    // The number is spliced in as a single-quoted JavaScript string literal passed
                    // to insertAadhaarNum.
                    javaScriptCallback.append("insertAadhaarNum('").append(sb.toString());

                    javaScriptCallback.append("');");
                    javaScriptCallback.append("})").append("()");

                    // Loading a javascript: URL runs the script in the page now shown instead of
                    // navigating away.
                    String javascript = "javascript:" + javaScriptCallback.toString();
                    // The script carries the Aadhaar number, so only the page is logged
                    Log.d(TAG, "Inserting Aadhaar number on " + url);
                    view.loadUrl(javascript);
                }
            }
        }));
        // Sets the starting zoom to 150 percent.
        mWebView.setInitialScale(150);
        mWebView.loadUrl("https://ssup.uidai.gov.in/web/guest/update");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    @Override
    public void onPause() {
        // Forwarded before super.onPause, the reverse of onResume, which forwards after super.
        if (mWebView != null) {
            mWebView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mWebView != null) {
            mWebView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The field is null if no view was ever created, and the result is then dropped.
        if (mWebView != null) {
            mWebView.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
