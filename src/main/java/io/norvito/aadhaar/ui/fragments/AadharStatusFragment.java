/*
 * Checks an enrolment's status in two network steps. loadCaptcha fetches the captcha image through
 * the shared Volley queue. A submit sends the enrolment id, date-time and typed captcha through
 * AadharApi.getStatus, and its HTML reply fills the WebView. Both requests are tagged with the
 * fragment so onDestroyView can cancel them, and each callback checks isAdded before touching
 * views. A successful check fetches a fresh captcha, by the same path the refresh and reload
 * buttons take.
 */
package io.norvito.aadhaar.ui.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import io.norvito.aadhaar.R;
import io.norvito.aadhaar.network.AadharApi;
import io.norvito.aadhaar.network.AadharImageRequest;
import io.norvito.aadhaar.network.NetworkRequestQueue;
import io.norvito.aadhaar.network.RequestHelper;
import io.norvito.aadhaar.network.ResponseCallback;
import io.norvito.aadhaar.ui.views.AadhaarSnackbar;
import io.norvito.aadhaar.ui.views.AadharEidUidView;
import io.norvito.aadhaar.utils.Helpers;

/**
 * Checks an enrolment's status: enrolment id, its date-time and the captcha go to the portal, whose
 * HTML reply is shown in a WebView below the form.
 */
public class AadharStatusFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Kept after inflation as the anchor for snackbars and for hiding the keyboard.
     */
    private View mRootView;
    private View mFormLayout;
    private AadharEidUidView mEnrolmentId;
    private EditText mDateTime;
    private EditText mCaptchaInput;
    private ImageView mCaptchaImage;
    private WebView mStatusView;
    private ProgressBar mProgressBar;
    private Button mReloadButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_aadhar_status, container, false);
        mFormLayout = mRootView.findViewById(R.id.main_form_layout);
        mEnrolmentId = (AadharEidUidView) mRootView.findViewById(R.id.eid_field);
        // Sets the shared id view to take an enrolment id before any input reaches it.
        mEnrolmentId.setForEid(true);
        mDateTime = (EditText) mRootView.findViewById(R.id.aadhar_datetime_input);
        mCaptchaInput = (EditText) mRootView.findViewById(R.id.captcha_input);
        mCaptchaImage = (ImageView) mRootView.findViewById(R.id.captcha_challenge);
        mStatusView = (WebView) mRootView.findViewById(R.id.aadhaar_status_view);
        mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progress_bar);
        mReloadButton = (Button) mRootView.findViewById(R.id.reload_page_button);
        mReloadButton.setOnClickListener(this);
        mRootView.findViewById(R.id.captcha_refresh_button).setOnClickListener(this);
        mRootView.findViewById(R.id.submit_form_button).setOnClickListener(this);
        // The first captcha is requested as soon as the views exist, and the progress bar shows
        // until it arrives.
        loadCaptcha();
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the requests tagged with this fragment, the captcha fetch and the status call.
        // The isAdded checks cover replies already on their way.
        RequestHelper.cancelRequests(this);
    }

    private void loadCaptcha() {
        mProgressBar.setVisibility(View.VISIBLE);
        // Text typed for the old image is cleared, since it would not match the new captcha.
        mCaptchaInput.getText().clear();
        // maxWidth and maxHeight of 0 tell Volley not to scale the decoded bitmap.
        ImageRequest ir = new AadharImageRequest(AadharApi.fetchAadharStatusCaptcha(null, null),
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        // A reply can arrive after the fragment has left its activity, so views
                        // are touched only while it is added.
                        if (isAdded()) {
                            // A captcha shows the form again and hides a reload button that an
                            // earlier failure left visible.
                            mFormLayout.setVisibility(View.VISIBLE);
                            mProgressBar.setVisibility(View.GONE);
                            mReloadButton.setVisibility(View.GONE);
                            mCaptchaImage.setImageBitmap(response);
                        }
                    }
                }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (isAdded()) {
                            // Without a captcha the form cannot be submitted, so it is hidden and
                            // only the reload button is offered.
                            mFormLayout.setVisibility(View.GONE);
                            mProgressBar.setVisibility(View.GONE);
                            mReloadButton.setVisibility(View.VISIBLE);
                            AadhaarSnackbar.make(mRootView, "Network error! Please try again later!",
                                    Snackbar.LENGTH_SHORT).show();
                        }
                    }
                });
        // This tag is what onDestroyView cancels by.
        ir.setTag(this);
        NetworkRequestQueue.instance().add(ir);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.captcha_refresh_button:
            // Refresh and reload share one path: a new image and an empty captcha field.
            case R.id.reload_page_button:
                loadCaptcha();
                break;
            case R.id.submit_form_button:
                // The progress bar is hidden again by onError, or by the captcha reload that
                // follows a success.
                mProgressBar.setVisibility(View.VISIBLE);
                Helpers.hideKeyboard(mRootView);
                // getStatus returns its request, so it can carry the same tag that onDestroyView
                // cancels by.
                AadharApi.getStatus(mEnrolmentId.getText().toString(), mDateTime.getText().toString(),
                        mCaptchaInput.getText().toString(), new ResponseCallback() {
                            @Override
                            public void onSuccess(String res) {
                                if (isAdded()) {
                                    mStatusView.setVisibility(View.VISIBLE);
                                    // The reply is shown as markup from memory rather than by
                                    // loading the portal's URL.
                                    mStatusView.loadDataWithBaseURL(null, res, "text/html", "UTF-8", null);
                                    // The captcha is spent; the next check needs a new one.
                                    loadCaptcha();
                                }
                            }

                            @Override
                            public void onError(String message) {
                                // On failure the typed captcha stays, and the user can retry or
                                // refresh it.
                                if (isAdded()) {
                                    mProgressBar.setVisibility(View.GONE);
                                    AadhaarSnackbar.make(mRootView, message, Snackbar.LENGTH_LONG).show();
                                }
                            }
                        }).setTag(this);
                break;
        }
    }
}
