/*
 * Secondary screen that shows one fragment, chosen by the action id passed in the intent extra
 * "com.aadhaar.android.action_type". Only the contacts action is handled: it shows
 * ContactFragment, logs an Answers event and gives the toolbar the contacts title with up
 * navigation enabled. Any other id, including the -1 default when the extra is missing, finishes
 * the activity before any fragment is added.
 */
package io.norvito.aadhaar.ui.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.norvito.aadhaar.R;
import io.norvito.aadhaar.ui.fragments.ContactFragment;

public class OptionsActionActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options_action);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Fragment fragment;
        int actionId = getIntent().getIntExtra("com.aadhaar.android.action_type", -1);
        switch (actionId) {
            case R.id.action_contacts:
                fragment = new ContactFragment();
                Answers.getInstance().logCustom(new CustomEvent("Contacts"));
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(R.string.contact_string);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setHomeButtonEnabled(true);
                }
                break;
            default:
                // The return is required because fragment is assigned only in the contacts case,
                // so the commit below must not be reached without it.
                finish();
                return;
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commit();
    }

}
