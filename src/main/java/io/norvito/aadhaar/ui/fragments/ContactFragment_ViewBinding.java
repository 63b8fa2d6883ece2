/*
 * Connects ContactFragment's WebView, progress bar and reload button to views found in an inflated
 * layout, and sends reload taps to the fragment's loadUrl; unbind undoes both.
 */
package io.norvito.aadhaar.ui.fragments;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import io.norvito.aadhaar.R;

public class ContactFragment_ViewBinding<T extends ContactFragment> implements Unbinder {
  protected T target;

  /**
   * Kept so unbind can remove the click listener after the fragment's field has been cleared.
   */
  private View view2131493091;

  public ContactFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.contacts_view, "field 'mWebView'", WebView.class);
    target.bar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'bar'", ProgressBar.class);
    // One lookup fills both the field and the click target; the quoted text names them in the
    // error if the view is missing.
    view = Utils.findRequiredView(source, R.id.reload_page_button, "field 'tryAgain' and method 'loadUrl'");
    target.tryAgain = Utils.castView(view, R.id.reload_page_button, "field 'tryAgain'", Button.class);
    view2131493091 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.loadUrl(p0);
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because target is cleared last.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mWebView = null;
    target.bar = null;
    target.tryAgain = null;

    view2131493091.setOnClickListener(null);
    view2131493091 = null;

    this.target = null;
  }
}
