/*
 * Connects a FindAadharFragment to its inflated layout. The constructor looks up each view by id,
 * checks its type and stores it in the fragment's fields. It also gives four views click listeners
 * that forward to target.onClick; these extend ButterKnife's DebouncingOnClickListener, which
 * drops rapid repeat clicks. unbind undoes all of this and can run only once.
 */
package io.norvito.aadhaar.ui.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rengwuxian.materialedittext.MaterialEditText;

import io.norvito.aadhaar.R;

public class FindAadharFragment_ViewBinding<T extends FindAadharFragment> implements Unbinder {
  /**
   * The bound fragment; it is null after unbind, which is how a second call is detected.
   */
  protected T target;

  /**
   * Each of these four fields keeps one clickable view (submit, captcha refresh, reload, OTP
   * submit) so unbind can remove its listener.
   */
  private View view2131493023;

  private View view2131492987;

  private View view2131493091;

  private View view2131493028;

  public FindAadharFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is missing or the view has another type; the
    // description string names the field in that error.
    target.mFullName = Utils.findRequiredViewAsType(source, R.id.full_name, "field 'mFullName'", EditText.class);
    target.mMobileNumber = Utils.findRequiredViewAsType(source, R.id.mobile_number, "field 'mMobileNumber'", MaterialEditText.class);
    target.mEmailId = Utils.findRequiredViewAsType(source, R.id.email_id, "field 'mEmailId'", MaterialEditText.class);
    // Each clickable view is looked up once, cast for its field, kept for unbind and given a
    // forwarding listener.
    view = Utils.findRequiredView(source, R.id.submit_form_button, "field 'mGenerateOtpButton' and method 'onClick'");
    target.mGenerateOtpButton = Utils.castView(view, R.id.submit_form_button, "field 'mGenerateOtpButton'", Button.class);
    view2131493023 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mCaptchaInput = Utils.findRequiredViewAsType(source, R.id.captcha_input, "field 'mCaptchaInput'", EditText.class);
    target.mCaptchaImage = Utils.findRequiredViewAsType(source, R.id.captcha_challenge, "field 'mCaptchaImage'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.captcha_refresh_button, "field 'mCaptchaRefreshButton' and method 'onClick'");
    target.mCaptchaRefreshButton = Utils.castView(view, R.id.captcha_refresh_button, "field 'mCaptchaRefreshButton'", ImageView.class);
    view2131492987 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
    target.mFormContainer = Utils.findRequiredView(source, R.id.main_form_layout, "field 'mFormContainer'");
    view = Utils.findRequiredView(source, R.id.reload_page_button, "field 'mReloadButton' and method 'onClick'");
    target.mReloadButton = Utils.castView(view, R.id.reload_page_button, "field 'mReloadButton'", Button.class);
    view2131493091 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mOtpLayout = Utils.findRequiredView(source, R.id.otp_layout, "field 'mOtpLayout'");
    view = Utils.findRequiredView(source, R.id.otp_submit_button, "field 'mOtpSubmitButton' and method 'onClick'");
    target.mOtpSubmitButton = Utils.castView(view, R.id.otp_submit_button, "field 'mOtpSubmitButton'", Button.class);
    view2131493028 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mOtpField = Utils.findRequiredViewAsType(source, R.id.otp_field, "field 'mOtpField'", EditText.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind fails here because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mFullName = null;
    target.mMobileNumber = null;
    target.mEmailId = null;
    target.mGenerateOtpButton = null;
    target.mCaptchaInput = null;
    target.mCaptchaImage = null;
    target.mCaptchaRefreshButton = null;
    target.mProgressBar = null;
    target.mFormContainer = null;
    target.mReloadButton = null;
    target.mOtpLayout = null;
    target.mOtpSubmitButton = null;
    target.mOtpField = null;

    // Clearing the listeners removes the anonymous listeners' hold on the fragment.
    view2131493023.setOnClickListener(null);
    view2131493023 = null;
    view2131492987.setOnClickListener(null);
    view2131492987 = null;
    view2131493091.setOnClickListener(null);
    view2131493091 = null;
    view2131493028.setOnClickListener(null);
    view2131493028 = null;

    this.target = null;
  }
}
