package io.norvito.aadhaar.ui.activities;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities that a push notification may open (see PushObject).
 */
public class BaseActivity extends AppCompatActivity {
}
