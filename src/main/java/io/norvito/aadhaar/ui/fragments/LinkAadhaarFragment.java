/*
 * Shows a web page in a WebView, using an AadharWebViewClient that gets the progress bar and the
 * retry button. The retry button reloads the same address as the first load, so the two calls must
 * change together.
 */
package io.norvito.aadhaar.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import io.norvito.aadhaar.R;

public class LinkAadhaarFragment extends BaseFragment {
    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_link_aadhaar, container, false);
        mWebView = (WebView) view.findViewById(R.id.link_aadhaar_view);
        ProgressBar bar = (ProgressBar) view.findViewById(R.id.progress_bar);
        Button tryAgain = (Button) view.findViewById(R.id.reload_page_button);
        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWebView.loadUrl("https://rasf.uidai.gov.in/seeding/User/ResidentSelfSeedingpds.aspx");
            }
        });
        mWebView.setWebViewClient(new AadharWebViewClient(bar, tryAgain));
        // Opens the page zoomed to 150 percent.
        mWebView.setInitialScale(150);
        mWebView.loadUrl("https://rasf.uidai.gov.in/seeding/User/ResidentSelfSeedingpds.aspx");
        return view;
    }
}
