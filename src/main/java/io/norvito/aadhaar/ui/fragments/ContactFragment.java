/*
 * Loads UIDAI's contacts page into a WebView whose client is handed the progress bar and reload
 * button. ButterKnife binds the views and the reload click, and the binding is undone in
 * onDestroyView.
 */
package io.norvito.aadhaar.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import io.norvito.aadhaar.R;

/**
 * Shows UIDAI's contacts page in a WebView; the reload button loads it again after an error.
 */
public class ContactFragment extends BaseFragment {
    private static final String CONTACTS_URL = "https://uidai.gov.in/contact-support.html";
    @BindView(R.id.contacts_view) WebView mWebView;
    @BindView(R.id.progress_bar) ProgressBar bar;
    @BindView(R.id.reload_page_button) Button tryAgain;
    private Unbinder unbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        unbinder = ButterKnife.bind(this, view);
        mWebView.setWebViewClient(new AadharWebViewClient(bar, tryAgain));
        // The first load reuses the click handler. Its view argument is never read, so any view
        // would do.
        loadUrl(tryAgain);
        return view;
    }

    @OnClick(R.id.reload_page_button)
    public void loadUrl(View view) {
        mWebView.loadUrl(CONTACTS_URL);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding clears the bound view fields, so the fragment holds no views after they are
        // destroyed.
        unbinder.unbind();
    }
}
