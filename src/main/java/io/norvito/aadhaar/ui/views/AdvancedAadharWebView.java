package io.norvito.aadhaar.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A WebView that runs scripts and lets the page's file upload field pick a file: the picker is
 * started from the hosting activity, whose result comes back through onActivityResult.
 */
public class AdvancedAadharWebView extends WebView {
    public static final int REQUEST_CODE_FILE_PICKER = 51426;
    private ValueCallback<Uri[]> mFileUploadCallback;

    public AdvancedAadharWebView(Context context) {
        this(context, null);
    }

    public AdvancedAadharWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdvancedAadharWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // A chooser left open is answered with nothing before the new one starts.
                if (mFileUploadCallback != null) {
                    mFileUploadCallback.onReceiveValue(null);
                }
                mFileUploadCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                ((Activity) getContext()).startActivityForResult(
                        Intent.createChooser(intent, "Choose a file"), REQUEST_CODE_FILE_PICKER);
                return true;
            }
        });
    }

    public void onDestroy() {
        destroy();
    }

    /**
     * Hands the picked file to the page; a cancelled pick hands back nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_FILE_PICKER && mFileUploadCallback != null) {
            Uri[] result = null;
            if (resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) {
                result = new Uri[]{intent.getData()};
            }
            mFileUploadCallback.onReceiveValue(result);
            mFileUploadCallback = null;
        }
    }
}
