/*
 * Runs a download session in four portal calls. loadForm scrapes the form page's CSRF token and
 * then fetches the captcha as text. generateOtp saves the typed details to preferences, posts them
 * with that token and captcha, and then asks for the OTP. download hands the token, captcha and
 * typed OTP to AadhaarDownloadService. mCsrfToken and mCaptcha are the state every later step
 * reuses, so a new session means running loadForm again. Each request is tagged with the fragment
 * for cancellation, and FormCallback gives every step one failure path.
 */
package io.norvito.aadhaar.ui.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import io.norvito.aadhaar.R;
import io.norvito.aadhaar.network.AadhaarDownloadService;
import io.norvito.aadhaar.network.AadharApi;
import io.norvito.aadhaar.network.RequestHelper;
import io.norvito.aadhaar.network.ResponseCallback;
import io.norvito.aadhaar.ui.views.AadhaarSnackbar;
import io.norvito.aadhaar.ui.views.AadharEidUidView;
import io.norvito.aadhaar.utils.DB;
import io.norvito.aadhaar.utils.Helpers;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads e-Aadhaar: the form page gives a CSRF token and the captcha, the details ask for an OTP
 * on the registered mobile, and the OTP starts AadhaarDownloadService, which saves the PDF.
 */
public class DownloadAadharFragment extends BaseFragment {
    /**
     * Lets the host react when the download service has been started, or when the user picks Find
     * Aadhaar in the failure snackbar.
     */
    public interface OnDoneListener {
        void onDone();

        void onRequestFindAadhaar();
    }

    private static final String DOWNLOAD_URI = "https://eaadhaar.uidai.gov.in/downloadEAadhaar.html";
    /**
     * The OTP counts as sent only when the reply holds this sentence.
     */
    private static final String OTP_SENT_MSG = "OTP has been sent to your registered mobile number";
    /**
     * Group 1 is the value after name="CSRFToken", with any whitespace between them;
     * name="CSRFToken"  value="ab1" yields ab1, and an empty value yields an empty string.
     */
    private static final Pattern CSRF_TOKEN = Pattern.compile("name=\"CSRFToken\"\\s+value=\"([^\"]*)\"");

    @BindView(R.id.aadhar_number_input) AadharEidUidView mAadharNumber;
    @BindView(R.id.full_name) EditText mFullName;
    @BindView(R.id.aadhar_pin_code) EditText mPinCode;
    @BindView(R.id.aadhar_datetime_input) EditText mDateTime;
    @BindView(R.id.aadhar_mobile) EditText mMobileNumber;
    @BindView(R.id.progress_bar) ProgressBar mProgressBar;
    @BindView(R.id.submit_form_button) Button mSubmitButton;
    @BindView(R.id.main_form_layout) View mMainFormLayout;
    @BindView(R.id.otp_layout) View mOtpLayout;
    @BindView(R.id.otp_field) EditText mOtpField;
    @BindView(R.id.otp_submit_button) Button mOtpSubmitButton;
    @BindView(R.id.download_aadhar_tabs) TabLayout mTabLayout;
    @BindView(R.id.reload_page_button) Button mReloadButton;
    @BindView(R.id.aadhar_already_downloaded) TextView mShowAlreadyDownloaded;

    private View mRootView;
    private Unbinder unbinder;
    /**
     * May stay null; both uses check it first.
     */
    private OnDoneListener mOnDoneListener;
    /**
     * True while the enrolment tab is selected; decides whether the date-time is sent.
     */
    private boolean mEnrolment;
    /**
     * Null until loadForm has parsed the form page; then sent with every later request and to the
     * service.
     */
    private String mCsrfToken;
    private String mCaptcha;

    public void setOnDoneListener(OnDoneListener listener) {
        mOnDoneListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_download_aadhar, container, false);
        unbinder = ButterKnife.bind(this, mRootView);
        // Tab order matters: onTabSelected treats position 1 as the enrolment tab.
        mTabLayout.addTab(mTabLayout.newTab().setText("Aadhaar Number"));
        mTabLayout.addTab(mTabLayout.newTab().setText("Enrolment ID"));
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The enrolment tab masks an enrolment id and asks for its date-time too.
                mEnrolment = tab.getPosition() == 1;
                mAadharNumber.setForEid(mEnrolment);
                // The old text is cleared because it belongs to the other kind of id.
                mAadharNumber.getText().clear();
                mAadharNumber.setHint(mEnrolment ? "Enrolment ID" : "Aadhaar number");
                mDateTime.setVisibility(mEnrolment ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });
        // Details saved by the last generateOtp fill the form, or empty strings when nothing was
        // saved.
        SharedPreferences db = DB.get(getActivity());
        mAadharNumber.setText(db.getString(DB.AADHAR_NUMBER, ""));
        mFullName.setText(db.getString("full_name", ""));
        mPinCode.setText(db.getString(DB.PIN_CODE, ""));
        mMobileNumber.setText(db.getString("mobile_number", ""));
        // A non-null file means an earlier download is on disk, so the link to it shows.
        if (Helpers.checkAndShowIfAlreadyDownloaded(getActivity()) != null) {
            mShowAlreadyDownloaded.setVisibility(View.VISIBLE);
        }
        loadForm();
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        RequestHelper.cancelRequests(this);
    }

    /**
     * A new session: the form page's CSRF token, then the captcha that goes with it.
     */
    private void loadForm() {
        // The reload button hides while a new session loads.
        mProgressBar.setVisibility(View.VISIBLE);
        mReloadButton.setVisibility(View.GONE);
        AadharApi.fetchDownloadForm(new FormCallback() {
            @Override
            public void onSuccess(String res) {
                // find scans the whole page and the first match wins.
                Matcher matcher = CSRF_TOKEN.matcher(res);
                if (!matcher.find()) {
                    // A page without the token cannot start a session, so it takes the same
                    // failure path as a network error.
                    onError("Aadhaar UIDAI server is experiencing problems. Please try again later.");
                    return;
                }
                mCsrfToken = matcher.group(1);
                // The captcha is fetched with the token just found, so both belong to one session.
                AadharApi.fetchDownloadCaptcha(mCsrfToken, new FormCallback() {
                    @Override
                    public void onSuccess(String captcha) {
                        // Trimmed so that whitespace around the reply's text is not sent back
                        // later.
                        mCaptcha = captcha.trim();
                        if (isAdded()) {
                            mProgressBar.setVisibility(View.GONE);
                            // Hides an OTP step left from an earlier session, whose token is now
                            // replaced.
                            mOtpLayout.setVisibility(View.GONE);
                            mMainFormLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }).setTag(DownloadAadharFragment.this);
            }
        }).setTag(this);
    }

    private void generateOtp() {
        String aadhaarNumber = mAadharNumber.getText().toString();
        String fullName = mFullName.getText().toString();
        String pinCode = mPinCode.getText().toString();
        String mobile = mMobileNumber.getText().toString();
        // Other screens and the download service read these.
        DB.get(getActivity()).edit().putString(DB.AADHAR_NUMBER, aadhaarNumber)
                .putString("full_name", fullName).putString(DB.PIN_CODE, pinCode)
                .putString("mobile_number", mobile).apply();
        // The Aadhaar-number tab sends an empty date-time, whatever the hidden field still holds.
        String dateTime = mEnrolment ? mDateTime.getText().toString() : "";
        mProgressBar.setVisibility(View.VISIBLE);
        Helpers.hideKeyboard(mRootView);
        // This step's reply is not read; its success only leads on to asking for the OTP under the
        // same token.
        AadharApi.generateDownloadOtp(aadhaarNumber, pinCode, fullName, mobile, dateTime, mCaptcha,
                mCsrfToken, new FormCallback() {
                    @Override
                    public void onSuccess(String res) {
                        AadharApi.sendDownloadOtpToRegisteredNumber(mCsrfToken, new FormCallback() {
                            @Override
                            public void onSuccess(String res) {
                                if (!isAdded()) {
                                    return;
                                }
                                mProgressBar.setVisibility(View.GONE);
                                // Success is judged by the reply's text, not its status: any reply
                                // without OTP_SENT_MSG counts as details that match no one.
                                if (res.contains(OTP_SENT_MSG)) {
                                    mMainFormLayout.setVisibility(View.GONE);
                                    mOtpField.getText().clear();
                                    mOtpLayout.setVisibility(View.VISIBLE);
                                    AadhaarSnackbar.make(mRootView, "OTP sent to your registered mobile number.",
                                            Snackbar.LENGTH_LONG).show();
                                } else {
                                    // Details that match no resident: offer the lost-Aadhaar search.
                                    Snackbar.make(mRootView, "Please check the details and try again.",
                                            Snackbar.LENGTH_LONG).setAction("Find Aadhaar", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (mOnDoneListener != null) mOnDoneListener.onRequestFindAadhaar();
                                        }
                                    }).show();
                                    // The failed attempt ends the session, so a new token and
                                    // captcha are fetched while the snackbar shows.
                                    loadForm();
                                }
                            }
                        }).setTag(DownloadAadharFragment.this);
                    }
                }).setTag(this);
    }

    private void download() {
        Intent intent = new Intent(getActivity(), AadhaarDownloadService.class);
        intent.setAction("DownloadEAadhaar");
        intent.putExtra("download_uri", DOWNLOAD_URI);
        intent.putExtra("imgText", mCaptcha);
        intent.putExtra("CSRFToken", mCsrfToken);
        // No check of the OTP happens here; a wrong one fails inside the service and is reported
        // in its notification.
        intent.putExtra("otpField", mOtpField.getText().toString());
        getActivity().startService(intent);
        Helpers.hideKeyboard(mRootView);
        AadhaarSnackbar.make(mRootView, "Downloading e-Aadhaar...", Snackbar.LENGTH_SHORT).show();
        // onDone runs once the service has been started, before any PDF is saved.
        if (mOnDoneListener != null) mOnDoneListener.onDone();
    }

    @OnClick({R.id.submit_form_button, R.id.otp_submit_button, R.id.reload_page_button,
            R.id.aadhar_already_downloaded})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit_form_button:
                generateOtp();
                break;
            case R.id.otp_submit_button:
                download();
                break;
            case R.id.reload_page_button:
                loadForm();
                break;
            case R.id.aadhar_already_downloaded:
                File file = Helpers.checkAndShowIfAlreadyDownloaded(getActivity());
                // file is null when no earlier download is found, and openPdf returns false when
                // no app takes the view. Both cases show the same snackbar.
                if (file == null || !Helpers.openPdf(file, getActivity())) {
                    AadhaarSnackbar.make(mRootView, "No compatible application found to open Aadhaar", Snackbar.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Every step fails the same way: the form hides and the reload button offers a new session.
     */
    private abstract class FormCallback implements ResponseCallback {
        /**
         * Subclasses implement only onSuccess. Whichever step failed, the form and the OTP step
         * both hide, and the reload button starts a new session through loadForm.
         */
        @Override
        public void onError(String errorMessage) {
            if (isAdded()) {
                mProgressBar.setVisibility(View.GONE);
                mMainFormLayout.setVisibility(View.GONE);
                mOtpLayout.setVisibility(View.GONE);
                mReloadButton.setVisibility(View.VISIBLE);
                AadhaarSnackbar.make(mRootView, errorMessage, Snackbar.LENGTH_LONG).show();
            }
        }
    }
}
