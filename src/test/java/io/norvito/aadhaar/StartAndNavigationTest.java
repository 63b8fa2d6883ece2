package io.norvito.aadhaar;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import io.norvito.aadhaar.ui.activities.MainActivity;
import io.norvito.aadhaar.ui.activities.SplashActivity;
import io.norvito.aadhaar.ui.fragments.LandingFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartAndNavigationTest extends AppTestBase {

    static MainActivity startApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    static Fragment content(AppCompatActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    @Test
    public void splashHandsOverToTheLanding() {
        MainActivity main = startApp();
        assertEquals(main.getString(R.string.drawer_closed), main.getSupportActionBar().getTitle());
        assertTrue(content(main) instanceof LandingFragment);
    }
}
