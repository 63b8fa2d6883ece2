/*
 * Runs a two-step lookup: the user enters a name, a mobile number or email address and a captcha
 * answer, requests a one-time password, then submits it so the server sends the Aadhaar or
 * enrolment number. loadCaptcha fetches the captcha image. generateOtp(int) posts the form and,
 * when the reply carries the expected text, switches to the OTP layout through
 * toggleSubmitLayout(true). submitOtp verifies the code, and a matching reply returns to the form
 * with a fresh captcha. For mobile delivery an OTPReceiver fills the OTP field from an incoming
 * SMS and presses submit after two seconds; every request is tagged with the fragment so
 * onDestroyView can cancel them.
 */
package io.norvito.aadhaar.ui.fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.rengwuxian.materialedittext.MaterialEditText;

import io.norvito.aadhaar.R;
import io.norvito.aadhaar.network.AadharApi;
import io.norvito.aadhaar.network.AadharImageRequest;
import io.norvito.aadhaar.network.NetworkRequestQueue;
import io.norvito.aadhaar.network.RequestHelper;
import io.norvito.aadhaar.network.ResponseCallback;
import io.norvito.aadhaar.ui.views.AadhaarSnackbar;
import io.norvito.aadhaar.utils.DB;
import io.norvito.aadhaar.utils.Helpers;
import io.norvito.aadhaar.utils.OTPReceiver;

public class FindAadharFragment extends BaseFragment
        implements OTPReceiver.OTPListener {
    /**
     * Request code that onRequestPermissionsResult matches to pick out the READ_SMS request.
     */
    private static final int PERMISSION_READ_SMS = 4321;
    /**
     * generateOtp(int) looks for this text in the server reply to decide the OTP was sent; the
     * email text is used instead when mOtpToMobile is false.
     */
    private static String OTP_SENT_MSG_MOBILE = "The OTP has been sent to your registered mobile number.";
    private static String OTP_SENT_MSG_EMAIL = "The OTP has been sent to your registered email ID.";
    /**
     * Success is judged by whether the OTP check response contains this text, or the email one for
     * an OTP sent by email, so the check depends on the server's exact wording.
     */
    private static String OTP_VERIFICATION_SUCCESS = "has been sent to your mobile";
    private static String OTP_VERIFICATION_SUCCESS_EMAIL = "has been sent to your email";
    /**
     * ButterKnife sets these views in onCreateView and nulls them in onDestroyView, so they are
     * usable only between those two calls.
     */
    @BindView(R.id.full_name) EditText mFullName;
    @BindView(R.id.mobile_number) MaterialEditText mMobileNumber;
    @BindView(R.id.email_id) MaterialEditText mEmailId;
    @BindView(R.id.submit_form_button) Button mGenerateOtpButton;
    @BindView(R.id.captcha_input) EditText mCaptchaInput;
    @BindView(R.id.captcha_challenge) ImageView mCaptchaImage;
    @BindView(R.id.captcha_refresh_button) ImageView mCaptchaRefreshButton;
    @BindView(R.id.progress_bar) ProgressBar mProgressBar;
    @BindView(R.id.main_form_layout) View mFormContainer;
    @BindView(R.id.reload_page_button) Button mReloadButton;
    @BindView(R.id.otp_layout) View mOtpLayout;
    @BindView(R.id.otp_submit_button) Button mOtpSubmitButton;
    @BindView(R.id.otp_field) EditText mOtpField;
    /**
     * Root of the inflated layout; anchors Snackbars and keyboard hiding, and is used to find the
     * views that are not bound by annotation.
     */
    private View mRootView;
    private Unbinder unbinder;

    /**
     * True asks the server for the Aadhaar number, false for the enrolment number; it starts true
     * and is changed only by the radio buttons.
     */
    private boolean mFindAadhaar = true;
    /**
     * Chooses mobile or email delivery: it picks which contact field is sent, which reply text
     * counts as success and whether SMS reading is set up.
     */
    private boolean mOtpToMobile = true;
    /**
     * Non-null only while registered with the activity, so every place that drops it unregisters
     * both the listener and the receiver and then sets it to null.
     */
    private OTPReceiver mOtpReceiver;
    /**
     * Main-thread handler used for the delayed auto-submit in onReceived; its pending callbacks
     * are removed in onDestroyView.
     */
    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_find_aadhaar,
                container, false);
        // Binding must come before the lines below, which read the bound fields.
        unbinder = ButterKnife.bind(this, mRootView);
        // Prefills the name and mobile fields from stored preferences, with an empty field when
        // nothing is saved.
        SharedPreferences db = DB.get(getActivity());
        mFullName.setText(db.getString("full_name", ""));
        mMobileNumber.setText(db.getString("mobile_number", ""));
        attachRadioButtonClickHandlers();
        mGenerateOtpButton.setClickable(true);
        // The progress bar stays visible until the captcha reply either reveals the form or shows
        // the reload button.
        loadCaptcha();
        mHandler = new Handler(Looper.getMainLooper());
        TextView aadhaarFindTip = (TextView) mRootView.findViewById(R.id.aadhaar_find_tip);
        // LinkMovementMethod makes links inside the tip text tappable.
        aadhaarFindTip.setMovementMethod(LinkMovementMethod.getInstance());
        TextView aadhaarFindTip2 = (TextView) mRootView.findViewById(R.id.aadhaar_find_tip2);
        aadhaarFindTip2.setMovementMethod(LinkMovementMethod.getInstance());
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();

        // The captcha, OTP generation and OTP check requests all carry this fragment as their tag,
        // so this cancels every one still queued.
        RequestHelper.cancelRequests(this);

        // The receiver can still be registered if the view is torn down while waiting for the SMS;
        // nulling it here turns the same cleanup in onDetach into a no-op.
        if (mOtpReceiver != null) {
            mOtpReceiver.unregisterListener();
            getActivity().unregisterReceiver(mOtpReceiver);
            mOtpReceiver = null;
        }

        if (mHandler != null) {
            // A null token removes every pending runnable, including the delayed auto-submit,
            // which would otherwise touch views that were just unbound.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    /**
     * Clears the old answer and fetches a new captcha image; a reply reveals the form and hides
     * the reload button, while a failure hides the form and shows the reload button.
     */
    private void loadCaptcha() {
        mProgressBar.setVisibility(View.VISIBLE);
        mCaptchaInput.getText().clear();
        String captchaUri = AadharApi.findAadhaarStatusCaptcha();
        // Volley's ImageRequest treats 0 for maximum width and height as no limit, so the image is
        // decoded at full size.
        ImageRequest ir = new AadharImageRequest(captchaUri,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        // The reply can arrive after the fragment was removed, when its views are
                        // gone, so the UI is touched only while it is added.
                        if (FindAadharFragment.this.isAdded()) {
                            mFormContainer.setVisibility(View.VISIBLE);
                            mProgressBar.setVisibility(View.GONE);
                            mReloadButton.setVisibility(View.GONE);
                            mCaptchaImage.setImageBitmap(response);
                        }
                    }
                }, 0, 0, ImageView.ScaleType.CENTER_CROP,
                Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (FindAadharFragment.this.isAdded()) {
                    mFormContainer.setVisibility(View.GONE);
                    mReloadButton.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    if (!isDetached()) {
                        AadhaarSnackbar.make(mRootView,
                                "Network error! Please try again" + " " +
                                        "later!", Snackbar.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        });

        // The tag lets onDestroyView cancel this request through RequestHelper.
        ir.setTag(this);
        NetworkRequestQueue.instance().add(ir);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Gives the four radio buttons plain click listeners that all route into onRadioButtonClicked.
     */
    public void attachRadioButtonClickHandlers() {
        final int[] buttonIds = {R.id.find_aadhaar_radio_option,
                R.id.find_enrolment_radio_option,
                R.id.mobile_radio_option, R.id.email_radio_option
        };

        for (int id : buttonIds) {
            mRootView.findViewById(id).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onRadioButtonClicked(view);
                        }
                    });
        }
    }

    /**
     * Flags change only when the tapped button ends up checked. Example: tapping email sets
     * mOtpToMobile false, hides the mobile field and shows the email field, so the next
     * generateOtp(int) sends the email text.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch (view.getId()) {
            case R.id.find_aadhaar_radio_option:
                if (checked)
                    mFindAadhaar = true;
                break;
            case R.id.find_enrolment_radio_option:
                if (checked)
                    mFindAadhaar = false;
                break;
            case R.id.mobile_radio_option:
                if (checked) {
                    mOtpToMobile = true;
                    mEmailId.setVisibility(View.GONE);
                    mMobileNumber.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.email_radio_option:
                if (checked) {
                    mOtpToMobile = false;
                    mMobileNumber.setVisibility(View.GONE);
                    mEmailId.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Returns true only when READ_SMS is already granted. Otherwise it starts a permission
     * request, first showing an explanatory dialog when the system says a rationale is due, and
     * returns false. The OTP request is then sent from onRequestPermissionsResult, or from the
     * Disallow button.
     */
    private boolean mayBeCheckSmsPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(
                getActivity(), Manifest.permission.READ_SMS
        );
        boolean granted = false;
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_SMS)) {
                new AlertDialog.Builder(getActivity()).setTitle("Please allow")
                        .setMessage("Aadhaar Portal requires sms permissions to autofill the OTP")
                        .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // file the request
                                requestPermissions(
                                        new String[]{
                                                Manifest.permission.READ_SMS
                                        },
                                        PERMISSION_READ_SMS);
                            }
                        })
                        .setNegativeButton("Disallow", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // forward with generating OTP
                                Helpers.hideKeyboard(mRootView);
                                // Declining still sends the OTP request; the user then types the
                                // OTP by hand.
                                FindAadharFragment.this.generateOtp(0);
                            }
                        })
                        .show();

            } else {
                requestPermissions(
                        new String[]{Manifest.permission.READ_SMS},
                        PERMISSION_READ_SMS);
            }
        } else {
            granted = true;
        }

        return granted;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Same cleanup as in onDestroyView; the null check skips it when that has already run.
        if (mOtpReceiver != null) {
            mOtpReceiver.unregisterListener();
            getActivity().unregisterReceiver(mOtpReceiver);
            mOtpReceiver = null;
        }
    }

    /**
     * Handler for the form button. Email delivery sends at once. Mobile delivery first sets up a
     * fresh SMS receiver when permission is held; without the permission nothing is sent here, and
     * the permission flow sends the request later.
     */
    private void generateOtp() {
        if (mOtpToMobile) {
            if (mayBeCheckSmsPermission()) {
                // A receiver from an earlier request is replaced, so it is unregistered first.
                if (mOtpReceiver != null) getActivity().unregisterReceiver(mOtpReceiver);
                mOtpReceiver = new OTPReceiver();
                mOtpReceiver.registerListener(this);
                getActivity().registerReceiver(mOtpReceiver,
                        new IntentFilter(
                                "android.provider.Telephony.SMS_RECEIVED"));
                Helpers.hideKeyboard(mRootView);
                generateOtp(0);
            }
        } else {
            Helpers.hideKeyboard(mRootView);
            generateOtp(0);
        }
    }

    /**
     * Wired up in FindAadharFragment_ViewBinding, where each button gets a debouncing listener
     * that calls this method.
     */
    @OnClick({R.id.submit_form_button, R.id.reload_page_button, R.id
            .captcha_refresh_button,
            R.id.otp_submit_button})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.captcha_refresh_button:
                loadCaptcha();
                break;
            case R.id.submit_form_button:
                generateOtp();
                break;
            case R.id.otp_submit_button:
                submitOtp();
                break;
            case R.id.reload_page_button:
                // Reload hides its own button before refetching; the callbacks in loadCaptcha
                // decide whether it shows again.
                mReloadButton.setVisibility(View.GONE);
                loadCaptcha();
                break;
        }
    }

    /**
     * True swaps the form for the OTP entry with an emptied OTP field; false brings back the form,
     * hides the keyboard and loads a new captcha with a cleared answer.
     */
    private void toggleSubmitLayout(boolean submit) {
        if (submit) {
            mFormContainer.setVisibility(View.GONE);
            mOtpField.getText().clear();
            mOtpLayout.setVisibility(View.VISIBLE);
        } else {
            mFormContainer.setVisibility(View.VISIBLE);
            Helpers.hideKeyboard(mRootView);
            mOtpLayout.setVisibility(View.GONE);
            loadCaptcha();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_READ_SMS:
                // An empty result array is treated the same as a denial.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    Answers.getInstance().logCustom(new CustomEvent(
                            "SMS permissions granted"));
                    // The receiver is registered here because generateOtp() returned before
                    // registering it while the permission was missing.
                    mOtpReceiver = new OTPReceiver();
                    mOtpReceiver.registerListener(FindAadharFragment.this);
                    getActivity().registerReceiver(mOtpReceiver,
                            new IntentFilter(
                                    "android.provider.Telephony.SMS_RECEIVED"));
                } else {
                    // permission denied
                    AadhaarSnackbar.make(mRootView,
                            "Please enter the OTP received in the SMS",
                            Snackbar.LENGTH_SHORT).show();
                    Answers.getInstance().logCustom(new CustomEvent(
                            "SMS permissions rejected"));
                }
                Helpers.hideKeyboard(mRootView);
                // The OTP request is sent whether or not permission was granted, so a denial only
                // loses the auto-fill.
                FindAadharFragment.this.generateOtp(0);
                break;
        }
    }

    /**
     * Sends the typed OTP. A reply without the success text keeps the OTP layout for another try;
     * a matching reply reports where the number was sent and resets to the form.
     */
    private void submitOtp() {
        mProgressBar.setVisibility(View.VISIBLE);
        String otpText = mOtpField.getText().toString();
        AadharApi.verifyFindAadhaarOtp(otpText, new ResponseCallback() {
            @Override
            public void onError(String message) {
                if (FindAadharFragment.this.isAdded()) {
                    // A network failure hides the form and offers the reload button, the same
                    // state a captcha failure leaves.
                    mFormContainer.setVisibility(View.GONE);
                    mReloadButton.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    if (!isDetached()) {
                        AadhaarSnackbar.make(mRootView,
                                "Network Error! Please try again later" +
                                        ".", Snackbar.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onSuccess(String res) {
                if (FindAadharFragment.this.isAdded()) {
                    mFormContainer.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    // Example: with mobile delivery, a reply containing "has been sent to your
                    // mobile" counts as success, and any other text, an error page included, is
                    // reported as a wrong OTP.
                    if (res.contains(
                            mOtpToMobile ? OTP_VERIFICATION_SUCCESS : OTP_VERIFICATION_SUCCESS_EMAIL
                    )) {
                        String successMsg;
                        if (mFindAadhaar) {
                            successMsg = "Aadhaar number ";
                        } else {
                            successMsg = "Enrolment number ";
                        }
                        // Example: enrolment lookup by email builds "Enrolment number sent to your
                        // registered email ID".
                        String s = mOtpToMobile ? "mobile number." :
                                "email ID";
                        if (!isDetached()) {
                            AadhaarSnackbar.make(mRootView, successMsg +
                                            "sent to your registered " + s,
                                    Snackbar.LENGTH_LONG).show();
                        }
                        toggleSubmitLayout(false);
                    } else {
                        if (!isDetached()) {
                            AadhaarSnackbar.make(mRootView,
                                    "Incorrect OTP. Please enter" + " " +
                                            "the correct OTP.", Snackbar
                                            .LENGTH_LONG).show();
                        }
                    }
                }
            }
        }).setTag(this);
    }

    /**
     * Reads every field but sends only the contact value for the chosen channel. Example: with
     * mOtpToMobile false the email text is sent and the mobile field is ignored.
     */
    private void generateOtp(int attempt) {
        String fullName = mFullName.getText().toString();
        String mobileNum = mMobileNumber.getText().toString();
        String emailID = mEmailId.getText().toString();
        String captchaInput = mCaptchaInput.getText().toString();

        mProgressBar.setVisibility(View.VISIBLE);

        AadharApi.generateFindAadhaarOtp(fullName, mFindAadhaar,
                mOtpToMobile, mOtpToMobile ? mobileNum : emailID,
                captchaInput, new ResponseCallback() {
                    @Override
                    public void onError(String message) {
                        if (FindAadharFragment.this.isAdded()) {
                            mProgressBar.setVisibility(View.GONE);
                            if (!isDetached()) {
                                AadhaarSnackbar.make(mRootView,
                                        "Network Error! Please try again " +
                                                "later.",
                                        Snackbar.LENGTH_LONG).show();
                            }
                            // A new captcha is fetched after a network error so the whole form can
                            // be retried.
                            loadCaptcha();
                            mCaptchaInput.getText().clear();
                        }
                    }

                    @Override
                    public void onSuccess(String res) {
                        if (FindAadharFragment.this.isAdded()) {
                            mProgressBar.setVisibility(View.GONE);
                            // Any reply without the sent-message text, such as one for a wrong
                            // captcha or wrong details, keeps the form and reloads the captcha.
                            if (res.contains(mOtpToMobile ?
                                    OTP_SENT_MSG_MOBILE :
                                    OTP_SENT_MSG_EMAIL)) {
                                if (!isDetached()) {
                                    if (mOtpToMobile) {
                                        AadhaarSnackbar.make(mRootView,
                                                "OTP sent to mobile. Please" +
                                                        " check your SMS inbox.",
                                                Snackbar.LENGTH_LONG).show();
                                    } else {
                                        AadhaarSnackbar.make(mRootView,
                                                "OTP sent to email. Please " +
                                                        "check your email " +
                                                        "inbox.", Snackbar.LENGTH_LONG).show();
                                    }
                                }
                                toggleSubmitLayout(true);
                            } else { // probably the form is wrong or catpcha may be wrong
                                if (!isDetached()) {
                                    AadhaarSnackbar.make(mRootView,
                                            "Please check the details and " +
                                                    "try again.", Snackbar
                                                    .LENGTH_LONG).show();
                                }
                                loadCaptcha();
                            }
                        }
                    }
                }).setTag(this);
    }

    /**
     * Called by OTPReceiver with the extracted OTP. It fills the field and drops the receiver so a
     * later SMS cannot overwrite the code. It then shows progress for two seconds and clicks
     * submit, which reaches submitOtp through onClick; the null check covers a call after the
     * views were unbound.
     */
    @Override
    public void onReceived(String OTP) {
        if ((!isDetached()) && mOtpField != null) {
            mOtpField.setText(OTP);
            if (mOtpReceiver != null) {
                mOtpReceiver.unregisterListener();
                getActivity().unregisterReceiver(mOtpReceiver);
                mOtpReceiver = null;
            }

            mProgressBar.setVisibility(View.VISIBLE);
            // 2000 ms pause before the automatic submit, during which the progress bar is shown.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                    mOtpSubmitButton.performClick();
                }
            }, 2000);
        }
    }
}
