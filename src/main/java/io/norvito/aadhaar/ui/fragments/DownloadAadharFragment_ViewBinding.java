/*
 * Connects DownloadAadharFragment's form inputs, progress bar, main-form and OTP layouts, tab
 * layout and four clickable views to an inflated layout. The submit button, OTP submit button,
 * reload button and already-downloaded text all send taps, with the tapped view, to the fragment's
 * single onClick, so that method must tell them apart by the view. unbind nulls every bound field,
 * removes the four click listeners and then clears the target; a second call throws.
 */
package io.norvito.aadhaar.ui.fragments;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.norvito.aadhaar.R;
import io.norvito.aadhaar.ui.views.AadharEidUidView;

public class DownloadAadharFragment_ViewBinding<T extends DownloadAadharFragment> implements Unbinder {
  protected T target;

  /**
   * Each of these four fields holds one clickable view, so unbind can detach its listener without
   * reading the fragment's fields, which it has already cleared.
   */
  private View view2131493023;

  private View view2131493028;

  private View view2131493091;

  private View view2131493024;

  public DownloadAadharFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Each findRequiredViewAsType call fails when the id is missing or the view has another type;
    // the quoted field name goes into that error.
    target.mAadharNumber = Utils.findRequiredViewAsType(source, R.id.aadhar_number_input, "field 'mAadharNumber'", AadharEidUidView.class);
    target.mFullName = Utils.findRequiredViewAsType(source, R.id.full_name, "field 'mFullName'", EditText.class);
    target.mPinCode = Utils.findRequiredViewAsType(source, R.id.aadhar_pin_code, "field 'mPinCode'", EditText.class);
    target.mDateTime = Utils.findRequiredViewAsType(source, R.id.aadhar_datetime_input, "field 'mDateTime'", EditText.class);
    target.mMobileNumber = Utils.findRequiredViewAsType(source, R.id.aadhar_mobile, "field 'mMobileNumber'", EditText.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
    // A single lookup fills mSubmitButton and also becomes a click target; castView then checks
    // that it is a Button.
    view = Utils.findRequiredView(source, R.id.submit_form_button, "field 'mSubmitButton' and method 'onClick'");
    target.mSubmitButton = Utils.castView(view, R.id.submit_form_button, "field 'mSubmitButton'", Button.class);
    view2131493023 = view;
    // Taps are debounced and handed to onClick together with the view itself.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The two layouts are bound as plain Views, with no type check.
    target.mMainFormLayout = Utils.findRequiredView(source, R.id.main_form_layout, "field 'mMainFormLayout'");
    target.mOtpLayout = Utils.findRequiredView(source, R.id.otp_layout, "field 'mOtpLayout'");
    target.mOtpField = Utils.findRequiredViewAsType(source, R.id.otp_field, "field 'mOtpField'", EditText.class);
    view = Utils.findRequiredView(source, R.id.otp_submit_button, "field 'mOtpSubmitButton' and method 'onClick'");
    target.mOtpSubmitButton = Utils.castView(view, R.id.otp_submit_button, "field 'mOtpSubmitButton'", Button.class);
    view2131493028 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.download_aadhar_tabs, "field 'mTabLayout'", TabLayout.class);
    view = Utils.findRequiredView(source, R.id.reload_page_button, "field 'mReloadButton' and method 'onClick'");
    target.mReloadButton = Utils.castView(view, R.id.reload_page_button, "field 'mReloadButton'", Button.class);
    view2131493091 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // This is a TextView rather than a button, yet it joins the same onClick as the three buttons.
    view = Utils.findRequiredView(source, R.id.aadhar_already_downloaded, "field 'mShowAlreadyDownloaded' and method 'onClick'");
    target.mShowAlreadyDownloaded = Utils.castView(view, R.id.aadhar_already_downloaded, "field 'mShowAlreadyDownloaded'", TextView.class);
    view2131493024 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mAadharNumber = null;
    target.mFullName = null;
    target.mPinCode = null;
    target.mDateTime = null;
    target.mMobileNumber = null;
    target.mProgressBar = null;
    target.mSubmitButton = null;
    target.mMainFormLayout = null;
    target.mOtpLayout = null;
    target.mOtpField = null;
    target.mOtpSubmitButton = null;
    target.mTabLayout = null;
    target.mReloadButton = null;
    target.mShowAlreadyDownloaded = null;

    // Listeners are removed through the saved views, since the matching fragment fields were
    // nulled just above.
    view2131493023.setOnClickListener(null);
    view2131493023 = null;
    view2131493028.setOnClickListener(null);
    view2131493028 = null;
    view2131493091.setOnClickListener(null);
    view2131493091 = null;
    view2131493024.setOnClickListener(null);
    view2131493024 = null;

    // Cleared last, so the guard at the top rejects any later call.
    this.target = null;
  }
}
