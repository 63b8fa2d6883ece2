/*
 * Connects UpdateStatusFragment's annotated fields to views in its inflated layout and routes
 * submit-button clicks to its onClick. The constructor looks up each view and fails with an
 * exception if an id is missing or the view has the wrong type. The fragment keeps this object as
 * its Unbinder, and unbind reverses every assignment so the fragment holds no views afterwards.
 */
package io.norvito.aadhaar.ui.fragments;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.norvito.aadhaar.R;
import io.norvito.aadhaar.ui.views.AadharEidUidView;

public class UpdateStatusFragment_ViewBinding<T extends UpdateStatusFragment> implements Unbinder {
  protected T target;

  private View mSubmitButtonView;

  public UpdateStatusFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mFormContainer = Utils.findRequiredViewAsType(source, R.id.update_status_form_container, "field 'mFormContainer'", LinearLayout.class);
    target.mAadharNumber = Utils.findRequiredViewAsType(source, R.id.eid_field, "field 'mAadharNumber'", AadharEidUidView.class);
    target.mUrnNumber = Utils.findRequiredViewAsType(source, R.id.urn_field, "field 'mUrnNumber'", EditText.class);
    // The button view is kept in a field so unbind can remove the click listener installed here.
    view = Utils.findRequiredView(source, R.id.submit_update_status_button, "field 'mSubmitButton' and method 'onClick'");
    target.mSubmitButton = Utils.castView(view, R.id.submit_update_status_button, "field 'mSubmitButton'", Button.class);
    mSubmitButtonView = view;
    // The debouncing listener ignores further clicks until it re-enables itself after the current
    // one, so a quick double tap sends one status request.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.update_status_view, "field 'mWebView'", WebView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind call fails here, since target is set to null at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mFormContainer = null;
    target.mAadharNumber = null;
    target.mUrnNumber = null;
    target.mSubmitButton = null;
    target.mWebView = null;
    target.mProgressBar = null;

    mSubmitButtonView.setOnClickListener(null);
    mSubmitButtonView = null;

    this.target = null;
  }
}
