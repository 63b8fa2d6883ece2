/*
 * Drives the status screens of MainActivity under Robolectric: each test starts the server and the
 * app, opens a screen from its landing button, fills and submits the form, then checks what the
 * screen shows once the answer has arrived. open() and updateStatusPage() return the view of the
 * screen just opened, and shownPage() reads the HTML a WebView was last given as data. The third
 * test calls the network classes directly and opens no screen.
 */
package io.norvito.aadhaar;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;

import io.norvito.aadhaar.network.AadharApi;
import io.norvito.aadhaar.network.AadharImageRequest;
import io.norvito.aadhaar.network.NetworkRequestQueue;
import io.norvito.aadhaar.network.ResponseCallback;
import io.norvito.aadhaar.ui.activities.MainActivity;
import io.norvito.aadhaar.ui.fragments.UpdateStatusFragment;
import io.norvito.aadhaar.utils.DB;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StatusChecksTest extends AppTestBase {

    /**
     * The content fragment is looked up again after the click, so the view returned belongs to the
     * screen the button opened rather than to the landing page it was clicked on.
     */
    private static View open(MainActivity main, int landingButton) {
        StartAndNavigationTest.content(main).getView().findViewById(landingButton).performClick();
        return StartAndNavigationTest.content(main).getView();
    }

    /**
     * Robolectric's shadow keeps only the last loadDataWithBaseURL call; if the WebView has had
     * none, that record is null and reading its data throws a NullPointerException.
     */
    private static String shownPage(View screen, int webView) {
        return shadowOf((WebView) screen.findViewById(webView)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * A right captcha must show the enrolment status, and a wrong one must show the captcha error
     * in the same WebView, with the form kept above it.
     */
    @Test
    public void enrolmentStatusIsShownForTheCaptchaAndAWrongCaptchaIsReported() throws Exception {
        startServer();
        MainActivity main = StartAndNavigationTest.startApp();
        final View screen = open(main, R.id.aadhaar_status_button);
        // The progress bar going away is taken as the end of the captcha load; the drawable check
        // then tells a loaded image from a failed one.
        waitFor(() -> screen.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertNotNull(((ImageView) screen.findViewById(R.id.captcha_challenge)).getDrawable());
        ((EditText) screen.findViewById(R.id.eid_field)).setText("12345678901234");
        ((EditText) screen.findViewById(R.id.aadhar_datetime_input)).setText("12/05/2016 10:30:45");
        ((EditText) screen.findViewById(R.id.captcha_input)).setText(server.lastCaptcha());
        screen.findViewById(R.id.submit_form_button).performClick();
        // Both conditions must hold at once, so the page is read only after the status view is
        // shown and the progress bar has gone.
        waitFor(() -> screen.findViewById(R.id.aadhaar_status_view).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertTrue(shownPage(screen, R.id.aadhaar_status_view).contains("Your Aadhaar has been generated"));

        ((EditText) screen.findViewById(R.id.captcha_input)).setText("wrong");
        screen.findViewById(R.id.submit_form_button).performClick();
        waitFor(() -> shownPage(screen, R.id.aadhaar_status_view).contains("Please enter the correct captcha."));
        View form = screen.findViewById(R.id.main_form_layout);
        ViewGroup column = (ViewGroup) form.getParent();
        assertEquals(View.VISIBLE, form.getVisibility());
        // The status view must be the form's next sibling in a vertical column, so the answer
        // appears directly under the form: if the form is child 2, the status view must be child
        // 3.
        assertEquals(column.indexOfChild(form) + 1, column.indexOfChild(screen.findViewById(R.id.aadhaar_status_view)));
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) column).getOrientation());
    }

    @Test
    public void linkingStatusFillsTheResultAndAServerErrorShowsTheFormAgain() throws Exception {
        startServer();
        MainActivity main = StartAndNavigationTest.startApp();
        final View screen = open(main, R.id.aadhaar_linking_status_button);
        ((EditText) screen.findViewById(R.id.eid_field)).setText("999999999999");
        screen.findViewById(R.id.submit_linking_status_button).performClick();
        // The form is hidden as soon as the button is clicked, before any answer has arrived; the
        // next wait expects it back after the error.
        assertEquals(View.GONE, screen.findViewById(R.id.linking_status_form_container).getVisibility());
        waitFor(() -> screen.findViewById(R.id.linking_status_form_container).getVisibility() == View.VISIBLE);
        waitFor(() -> "Aadhaar UIDAI server is experiencing problems. Please try again later.".equals(snackbarText(main)));

        ((EditText) screen.findViewById(R.id.eid_field)).setText("234567890123");
        screen.findViewById(R.id.submit_linking_status_button).performClick();
        waitFor(() -> screen.findViewById(R.id.aadhaar_linking_result).getVisibility() == View.VISIBLE);
        // fields and values pair up by index. The Aadhaar number comes back masked, so
        // 234567890123 is expected as eight X characters followed by its last four digits, 0123.
        int[] fields = {R.id.company_name, R.id.company_status, R.id.consumer_no, R.id.aadhaar_number,
                R.id.bank_linkin_status, R.id.bank_linking_date, R.id.bank_name};
        String[] values = {"Indane", "Linked", "704512", "XXXXXXXX0123", "Linked", "04/03/2017", "Canara Bank"};
        for (int i = 0; i < fields.length; i++) {
            assertEquals(values[i], ((TextView) screen.findViewById(fields[i])).getText().toString());
        }

        // A bank status without a comma can't be read: the form comes back for another try.
        main.onBackPressed();
        final View again = open(main, R.id.aadhaar_linking_status_button);
        ((EditText) again.findViewById(R.id.eid_field)).setText("345678901234");
        again.findViewById(R.id.submit_linking_status_button).performClick();
        waitFor(() -> again.findViewById(R.id.aadhaar_linking_result).getVisibility() == View.VISIBLE);
        // Unlike the full result above, the result view and the form are shown together here, and
        // the company status is Not linked rather than Linked.
        assertEquals(View.VISIBLE, again.findViewById(R.id.linking_status_form_container).getVisibility());
        assertEquals("Not linked", ((TextView) again.findViewById(R.id.company_status)).getText().toString());
    }

    /**
     * The linking-status captcha image is fetched through the app's request queue first, so that
     * server.lastCaptcha() holds the answer for that image when checkLinkingStatus sends it.
     */
    @Test
    public void mobileLinkingStatusCallsAreAnswered() throws Exception {
        startServer();
        StartAndNavigationTest.startApp();
        final AtomicReference<Bitmap> captcha = new AtomicReference<>();
        // The error listener is null, so a failed image load never sets captcha and the wait below
        // is never met.
        NetworkRequestQueue.instance().add(new AadharImageRequest(AadharApi.getAadharLinkingStatusCaptchaUrl(),
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        captcha.set(response);
                    }
                }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, null));
        waitFor(() -> captcha.get() != null);
        final AtomicReference<String> reply = new AtomicReference<>();
        // The Aadhaar number is passed with slashes. onError also stores its message in reply, so
        // an error ends the wait and then fails the contains check instead of hanging.
        AadharApi.checkLinkingStatus("2345/6789/0123", server.lastCaptcha(), new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                reply.set(response);
            }

            @Override
            public void onError(String errorMessage) {
                reply.set(errorMessage);
            }
        });
        waitFor(() -> reply.get() != null);
        assertTrue(reply.get().contains("linked with bank: Canara Bank"));
    }

    @Test
    public void updateStatusIsShownAndTheUrnKept() throws Exception {
        startServer();
        MainActivity main = StartAndNavigationTest.startApp();
        DB.get(main).edit().putString(DB.AADHAR_NUMBER, "234567890123").apply();
        View status = updateStatusPage(main);
        ((EditText) status.findViewById(R.id.urn_field)).setText("0000123456789012");
        status.findViewById(R.id.submit_update_status_button).performClick();
        waitFor(() -> status.findViewById(R.id.update_status_view).getVisibility() == View.VISIBLE);
        assertTrue(shownPage(status, R.id.update_status_view).contains("Your address update has been completed."));

        main.onBackPressed();
        assertEquals("0000123456789012",
                ((EditText) updateStatusPage(main).findViewById(R.id.urn_field)).getText().toString());
    }

    /**
     * Opens the update group, moves its ViewPager to the second page and returns the view of the
     * UpdateStatusFragment among the content fragment's child fragments; the AssertionError
     * reports a group without that page instead of a later NullPointerException.
     */
    private static View updateStatusPage(MainActivity main) {
        View group = open(main, R.id.update_aadhaar_button);
        ((ViewPager) group.findViewById(R.id.viewpager)).setCurrentItem(1);
        for (Fragment page : StartAndNavigationTest.content(main).getChildFragmentManager().getFragments()) {
            if (page instanceof UpdateStatusFragment) {
                return page.getView();
            }
        }
        throw new AssertionError("no update status page");
    }
}
