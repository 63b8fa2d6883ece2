/*
 * Wraps either a Snackbar or, when one cannot be made for the given view, a Toast with the same
 * text, so callers use one make(...).show() call for both.
 */
package io.norvito.aadhaar.ui.views;

import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Toast;

public class AadhaarSnackbar {

    private Snackbar mAadhaarSnackbar = null;
    private Toast mToast = null;
    
    private AadhaarSnackbar() {

    }

    /**
     * Duration values other than the three Snackbar constants fall back to LENGTH_SHORT for the
     * snackbar.
     */
    public static AadhaarSnackbar make(View view, CharSequence text, int duration) {
        AadhaarSnackbar aadhaarSnackbar = new AadhaarSnackbar();
        int snackBarDuration;
        switch (duration) {
            case Snackbar.LENGTH_INDEFINITE:
                snackBarDuration = Snackbar.LENGTH_INDEFINITE;
                break;
            case Snackbar.LENGTH_SHORT:
                snackBarDuration = Snackbar.LENGTH_SHORT;
                break;
            case Snackbar.LENGTH_LONG:
                snackBarDuration = Snackbar.LENGTH_LONG;
                break;
            default:
                snackBarDuration = Snackbar.LENGTH_SHORT;
                break;
        }
        try {
            aadhaarSnackbar.mAadhaarSnackbar = Snackbar.make(view, text, snackBarDuration);
        } catch (Exception e) {
            // Fall back to a toast when no suitable parent for a snackbar is found
            aadhaarSnackbar.mAadhaarSnackbar = null;
            int toastDuration;
            // The toast duration is chosen from the caller's original value, so only LENGTH_SHORT
            // gives a short toast. LENGTH_LONG, LENGTH_INDEFINITE and any unknown value such as 7
            // give Toast.LENGTH_LONG, even though 7 gave a short snackbar above.
            if (duration == Snackbar.LENGTH_SHORT) {
                toastDuration = Toast.LENGTH_SHORT;
            } else {
                toastDuration = Toast.LENGTH_LONG;
            }
            aadhaarSnackbar.mToast = Toast.makeText(view.getContext(), text, toastDuration);
        }
        return aadhaarSnackbar;
    }

    /**
     * Resolves the string resource through the view's resources, then builds the wrapper the same
     * way as the text overload.
     */
    public static AadhaarSnackbar make(View view, int resId, int duration) {
        return make(view, view.getResources().getText(resId), duration);
    }
    
    /**
     * Shows whichever of the two was created; make leaves at most one of them non-null.
     */
    public void show() {
        if (mAadhaarSnackbar != null) {
            mAadhaarSnackbar.show();
        } else if (mToast != null) {
            mToast.show();
        }
    }
}
