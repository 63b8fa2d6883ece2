/*
 * Shows a form for an Aadhaar number and a URN, prefilled from SharedPreferences through DB, and
 * on submit sends both to AadharApi.checkUpdateStatus. The view fields are set by ButterKnife in
 * onCreateView and cleared in onDestroyView, so they are usable only between those two calls.
 * While a request runs, the progress bar is visible. A success replaces the form with the HTML
 * response in a WebView, while an error only shows the message and leaves the form in place for
 * another try.
 */
package io.norvito.aadhaar.ui.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import io.norvito.aadhaar.R;
import io.norvito.aadhaar.network.AadharApi;
import io.norvito.aadhaar.network.RequestHelper;
import io.norvito.aadhaar.network.ResponseCallback;
import io.norvito.aadhaar.ui.views.AadhaarSnackbar;
import io.norvito.aadhaar.ui.views.AadharEidUidView;
import io.norvito.aadhaar.utils.DB;

public class UpdateStatusFragment extends BaseFragment {
    @BindView(R.id.urn_field) EditText mUrnNumber;
    @BindView(R.id.eid_field) AadharEidUidView mAadharNumber;
    @BindView(R.id.update_status_form_container) LinearLayout mFormContainer;
    @BindView(R.id.submit_update_status_button) Button mSubmitButton;
    @BindView(R.id.update_status_view) WebView mWebView;
    @BindView(R.id.progress_bar) ProgressBar mProgressBar;

    private Unbinder unbinder;

    public UpdateStatusFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(
                R.layout.fragment_update_status, container, false);
        unbinder = ButterKnife.bind(this, view);

        mFormContainer = (LinearLayout) view.findViewById(R.id.update_status_form_container);

        SharedPreferences db = DB.get(getActivity());
        // Puts the number field in UID mode, so it inserts a slash after the 4th and 9th
        // characters as the user types.
        mAadharNumber.setForEid(false);
        // Both fields start empty when nothing was saved, since the default passed to getString is
        // the empty string.
        mAadharNumber.setText(db.getString(DB.AADHAR_NUMBER, ""));
        mUrnNumber.setText(db.getString(DB.URN_NUMBER, ""));

        // The progress bar stays hidden until a submit starts a request.
        mProgressBar.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @OnClick(R.id.submit_update_status_button)
    public void onClick(View v) {
        if (v.getId() == R.id.submit_update_status_button) {
            String aadharNum = mAadharNumber.getText().toString().trim();
            String urnNum = mUrnNumber.getText().toString().trim();

            SharedPreferences db = DB.get(getActivity());
            SharedPreferences.Editor editor = db.edit();
            // Only the URN is saved here; the Aadhaar number is read from the store in
            // onCreateView but not written back by this fragment.
            editor.putString(DB.URN_NUMBER, mUrnNumber.getText().toString()).apply();

            mProgressBar.setVisibility(View.VISIBLE);

            // Both callbacks check isAdded() before touching views because the response can arrive
            // after the fragment has left its activity.
            AadharApi.checkUpdateStatus(aadharNum, urnNum, new ResponseCallback() {
                @Override
                public void onSuccess(String res) {
                    if (isAdded()) {
                        if (!isDetached()) {
                            AadhaarSnackbar.make(mAadharNumber, res, Snackbar.LENGTH_SHORT).show();
                        }
                        mWebView.setVisibility(View.VISIBLE);
                        // The response body is rendered as HTML with no base URL, after the same
                        // text was shown in the snackbar above.
                        mWebView.loadDataWithBaseURL(null, res, "text/html", "UTF-8", null);

                        mFormContainer.setVisibility(View.GONE);
                        mProgressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError(String message) {
                    if (isAdded()) {
                        if (!isDetached()) {
                            AadhaarSnackbar.make(mAadharNumber, message, Snackbar.LENGTH_SHORT).show();
                        }
                        mProgressBar.setVisibility(View.GONE);
                    }
                }
            }).setTag(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        // Cancels requests tagged with this fragment through setTag(this) in onClick.
        RequestHelper.cancelRequests(UpdateStatusFragment.this);
    }
}
