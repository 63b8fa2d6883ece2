/*
 * Binds the six view fields of LinkingStatusFragment to views found under a source view, and
 * clears them again. The constructor looks up each view by id and passes the field name for the
 * message raised when a view is missing. unbind sets every field and the target to null.
 */
package io.norvito.aadhaar.ui.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import io.norvito.aadhaar.R;

public class LinkingStatusFragment_ViewBinding<T extends LinkingStatusFragment> implements Unbinder {
  protected T target;

  public LinkingStatusFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.mLinkingStatusText = Utils.findRequiredViewAsType(source, R.id.linking_status_header, "field 'mLinkingStatusText'", TextView.class);
    target.mSubmitButton = Utils.findRequiredViewAsType(source, R.id.submit_linking_status_button, "field 'mSubmitButton'", Button.class);
    target.mAadhaarNumber = Utils.findRequiredViewAsType(source, R.id.eid_field, "field 'mAadhaarNumber'", EditText.class);
    target.mLinkingStatusForm = Utils.findRequiredView(source, R.id.linking_status_form_container, "field 'mLinkingStatusForm'");
    target.mLinkingResult = Utils.findRequiredView(source, R.id.aadhaar_linking_result, "field 'mLinkingResult'");
    target.mProgressBar = Utils.findRequiredView(source, R.id.progress_bar, "field 'mProgressBar'");
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second call to unbind fails here, because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mLinkingStatusText = null;
    target.mSubmitButton = null;
    target.mAadhaarNumber = null;
    target.mLinkingStatusForm = null;
    target.mLinkingResult = null;
    target.mProgressBar = null;

    this.target = null;
  }
}
