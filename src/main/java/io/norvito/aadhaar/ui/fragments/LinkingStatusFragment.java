/*
 * Checks the linking status of an Aadhaar number with a company account and a bank. onCreateView
 * binds the views through ButterKnife, fills in the number saved in DB and hides the progress bar.
 * A submit click hides the form and starts AadharApi.checkBankAndLpgLinkingStatus. The request is
 * tagged with the fragment so that onDestroyView can cancel it. On success the JSON reply is read
 * field by field into the result panel's text views; on error the form comes back with a snackbar.
 * Both callbacks check isAdded before touching any view.
 */
package io.norvito.aadhaar.ui.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.norvito.aadhaar.R;
import io.norvito.aadhaar.network.AadharApi;
import io.norvito.aadhaar.network.RequestHelper;
import io.norvito.aadhaar.network.ResponseCallback;
import io.norvito.aadhaar.ui.views.AadhaarSnackbar;
import io.norvito.aadhaar.utils.DB;
import io.norvito.aadhaar.utils.Helpers;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkingStatusFragment extends BaseFragment implements View.OnClickListener {
    @BindView(R.id.linking_status_header)
    TextView mLinkingStatusText;

    @BindView(R.id.submit_linking_status_button)
    Button mSubmitButton;

    @BindView(R.id.eid_field)
    EditText mAadhaarNumber;

    @BindView(R.id.linking_status_form_container)
    View mLinkingStatusForm;

    @BindView(R.id.aadhaar_linking_result)
    View mLinkingResult;

    @BindView(R.id.progress_bar)
    View mProgressBar;

    private View mRootView;

    /**
     * Returned by ButterKnife.bind and released in onDestroyView. The bound view fields are null
     * after that.
     */
    private Unbinder unbinder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_linking_status, container, false);
        unbinder = ButterKnife.bind(this, mRootView);
        SharedPreferences db = DB.get(getActivity());
        // The field is left empty when no number has been saved.
        mAadhaarNumber.setText(db.getString(DB.AADHAR_NUMBER, ""));
        mSubmitButton.setOnClickListener(this);
        mProgressBar.setVisibility(View.GONE);
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields, so nothing may use them after this point.
        unbinder.unbind();
        // Uses the same tag that onClick sets on the request with setTag(this).
        RequestHelper.cancelRequests(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.submit_linking_status_button:
                // The form is hidden while the request runs. onError shows it again, and onSuccess
                // does only when the reply can't be read.
                mProgressBar.setVisibility(View.VISIBLE);
                Helpers.hideKeyboard(mRootView);
                mLinkingStatusForm.setVisibility(View.GONE);
                AadharApi.checkBankAndLpgLinkingStatus(mAadhaarNumber.getText().toString(), new ResponseCallback() {
                    // Looks up the id in mRootView on each call, so every id used below must exist
                    // in fragment_linking_status.
                    private void fillData(int textViewId, String data) {
                        TextView textView = (TextView) mRootView.findViewById(textViewId);
                        textView.setText(data);
                    }

                    @Override
                    public void onSuccess(String res) {
                        Answers.getInstance().logCustom(new CustomEvent("Linking Status Successful"));
                        // Views are left alone when the fragment is no longer added, because the
                        // reply can arrive after the fragment has been removed.
                        if (isAdded()) {
                            mLinkingStatusText.setVisibility(View.GONE);
                            try {
                                // Hidden first, inside the try, so the progress bar goes away even
                                // when a later line fails to parse.
                                mProgressBar.setVisibility(View.GONE);

                                JSONObject resObject = new JSONObject(res);
                                // Only the first entry of company_data is read. An empty array
                                // makes getJSONObject(0) throw JSONException, which the catch
                                // below handles.
                                JSONObject companyData = resObject.getJSONArray("company_data").getJSONObject(0);
                                JSONObject bankData = resObject.getJSONObject("bank_data");

                                String companyName = companyData.getString("company_name");
                                fillData(R.id.company_name, companyName);

                                // "status" is comma-separated and the second part is shown, e.g.
                                // "x,Linked" shows "Linked". A value without a comma throws
                                // ArrayIndexOutOfBoundsException, caught below with JSONException.
                                String companyStatus = companyData.getString("status").split(",")[1];
                                fillData(R.id.company_status, companyStatus);

                                String distributorName = companyData.getString("distributor_name");
                                fillData(R.id.distributor_name, distributorName);

                                String consumerNo = companyData.getString("consumer_no");
                                fillData(R.id.consumer_no, consumerNo);

                                String consumerName = companyData.getString("consumer_name");
                                fillData(R.id.consumer_name, consumerName);

                                // Keeps the part before the first comma. A value with no comma is
                                // kept whole, e.g. "abc" stays "abc".
                                String seededWith = companyData.getString("Seeded_with").split(",")[0];

                                String connectionStatus = companyData.getString("company_status");
                                fillData(R.id.connection_status, connectionStatus);

                                String bankSeeding = companyData.getString("bank_seeding").split(",")[0];

                                String linkingRemarks = companyData.getString("remarks");
                                fillData(R.id.linking_remarks, linkingRemarks);

                                String companyBusy = companyData.getString("companybusy");
                                // getString throws JSONException when a key is absent, so these
                                // keys must be present for the fields after them to be filled.
                                String serverBusy = bankData.getString("serverbusy");
                                String aadhaarData = bankData.getString("aadhaar_data");
                                fillData(R.id.aadhaar_number, aadhaarData);

                                // Follows the same comma rule as the company status: the second
                                // part is shown.
                                String bankStatus = bankData.getString("status").split(",")[1];
                                fillData(R.id.bank_linkin_status, bankStatus);

                                String bankDataStatus = bankData.getString("date_status");
                                fillData(R.id.bank_linking_date, bankDataStatus);

                                String bankName = bankData.getString("bank_name");
                                fillData(R.id.bank_name, bankName);

                                String bankStatusRemarks = bankData.getString("bank_remarks");
                            } catch (JSONException | ArrayIndexOutOfBoundsException je) {
                                // The parse failure is logged and reported. Fields filled before
                                // it keep their values, and the form is shown again for a retry.
                                mLinkingStatusForm.setVisibility(View.VISIBLE);
                                Log.e("LinkingStatusFragment", je.getMessage(), je);
                                Answers.getInstance().logCustom(new CustomEvent("Linking Status Crash")
                                        .putCustomAttribute("message", je.getMessage()));
                            }
                            // Runs after the try completes and also after a caught parse failure.
                            // In that second case the result panel appears next to the re-shown
                            // form, holding whatever fields were already filled.
                            mLinkingResult.setVisibility(View.VISIBLE);
                            // Logs the raw reply at debug level whether or not parsing succeeded.
                            Log.d("Linking", res);
                        }
                    }

                    @Override
                    public void onError(String message) {
                        Answers.getInstance().logCustom(new CustomEvent("Linking Status Failed"));
                        if (isAdded()) {
                            mProgressBar.setVisibility(View.GONE);
                            mLinkingStatusForm.setVisibility(View.VISIBLE);
                            // Checked in addition to isAdded before the snackbar is built on
                            // mRootView.
                            if (!isDetached())
                                AadhaarSnackbar.make(mRootView, message, Snackbar.LENGTH_LONG).show();
                        }
                    }
                }).setTag(this);
                break;
        }
    }
}
