/*
 * Drives the e-Aadhaar download end to end under Robolectric. Against the sample-resident server,
 * the screen loads its form and captcha and requests an OTP. The AadhaarDownloadService it starts
 * is then run by hand, and its outcome is read from notification 1 and the files directory. The
 * tests cover both tabs, a wrong OTP, an empty PDF from a MockWebServer, details that match no
 * resident, and the landing's show, send and share actions. requestOtp and download are the shared
 * steps, and waitFor drives the main looper while replies arrive from background threads.
 */
package io.norvito.aadhaar;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import io.norvito.aadhaar.network.AadhaarDownloadService;
import io.norvito.aadhaar.ui.activities.MainActivity;
import io.norvito.aadhaar.ui.fragments.DownloadAadharFragment;
import io.norvito.aadhaar.ui.fragments.FindAadharFragment;
import io.norvito.aadhaar.ui.fragments.LandingFragment;
import io.norvito.aadhaar.utils.DB;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadAadhaarTest extends AppTestBase {

    /**
     * Opens the download screen from the landing, fills its form on the given tab and gets the OTP.
     */
    private View requestOtp(MainActivity main, int tab, String number, String dateTime) throws Exception {
        // content(main) is read again after the click because the landing has been replaced by the
        // download screen.
        StartAndNavigationTest.content(main).getView().findViewById(R.id.download_aadhaar_tab).performClick();
        final View form = StartAndNavigationTest.content(main).getView();
        // The progress bar hides once the token and captcha have arrived, so the form is ready for
        // input.
        waitFor(() -> form.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        ((android.support.design.widget.TabLayout) form.findViewById(R.id.download_aadhar_tabs)).getTabAt(tab).select();
        ((EditText) form.findViewById(R.id.aadhar_number_input)).setText(number);
        ((EditText) form.findViewById(R.id.aadhar_datetime_input)).setText(dateTime);
        ((EditText) form.findViewById(R.id.full_name)).setText("Asha Rao");
        ((EditText) form.findViewById(R.id.aadhar_pin_code)).setText("560011");
        ((EditText) form.findViewById(R.id.aadhar_mobile)).setText("9876543210");
        // Submit runs two requests in a row; the OTP step shows only when the second reply
        // confirms the OTP was sent.
        form.findViewById(R.id.submit_form_button).performClick();
        waitFor(() -> form.findViewById(R.id.otp_layout).getVisibility() == View.VISIBLE);
        return form;
    }

    /**
     * Submits the OTP and runs the download service that the screen starts, as the system would.
     */
    private Notification download(MainActivity main, View form, String otp) {
        ((EditText) form.findViewById(R.id.otp_field)).setText(otp);
        form.findViewById(R.id.otp_submit_button).performClick();
        // The OTP submit only starts the service; Robolectric records the intent so that it can be
        // replayed here.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The screen has already handed back to the landing before any download work runs.
        assertTrue(StartAndNavigationTest.content(main) instanceof LandingFragment);
        // handleIntent runs the service's work on this thread, so the download ends before the
        // next line.
        Robolectric.buildIntentService(AadhaarDownloadService.class, started).create().handleIntent();
        // Idling lets main-thread work the service posted, such as the aadhaar-downloaded
        // broadcast, take effect.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service reports success and failure alike under notification id 1.
        return shadowOf(manager).getNotification(1);
    }

    @Test
    public void downloadsThePdfWithTheOtpAndTheLandingOffersIt() throws Exception {
        startServer();
        MainActivity main = StartAndNavigationTest.startApp();
        // Tab 0 is the Aadhaar-number tab, which sends no date-time.
        View form = requestOtp(main, 0, "234567890123", "");
        // lastOtp is the OTP the server issued for this request, so the download succeeds.
        Notification done = download(main, form, server.lastOtp());
        assertEquals("eAadhaar Downloaded", shadowOf(done).getContentTitle());
        // The password in the text is the PIN code that requestOtp typed.
        assertEquals("PDF Password is 560011. Click to open.", shadowOf(done).getContentText());
        // The saved file's name carries the number entered on the form.
        File pdf = new File(main.getFilesDir(), "aadhar_234567890123.pdf");
        assertTrue(pdf.length() > 0);
        // The "aadhaar-downloaded" broadcast shows the file actions on the landing.
        View landing = StartAndNavigationTest.content(main).getView();
        assertEquals(View.VISIBLE, landing.findViewById(R.id.show_aadhaar).getVisibility());
        assertEquals(View.VISIBLE, landing.findViewById(R.id.send_aadhaar).getVisibility());
        assertEquals(View.VISIBLE, landing.findViewById(R.id.share_app).getVisibility());

        // The download screen now links to the saved file.
        landing.findViewById(R.id.download_aadhaar_tab).performClick();
        View again = StartAndNavigationTest.content(main).getView();
        again.findViewById(R.id.aadhar_already_downloaded).performClick();
        // The PDF opens through a chooser, so the view intent is the chooser's EXTRA_INTENT.
        Intent viewer = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(pdf.getAbsolutePath(), viewer.getData().getPath());
    }

    @Test
    public void enrolmentTabDownloadsAndAWrongOtpEndsInAnError() throws Exception {
        startServer();
        MainActivity main = StartAndNavigationTest.startApp();
        View form = requestOtp(main, 1, "12345678901234", "12/05/2016 10:30:45");
        assertTrue(StartAndNavigationTest.content(main) instanceof DownloadAadharFragment);
        // Picks an OTP that cannot be the issued one: 000000, or 111111 when the server happened
        // to issue 000000.
        Notification failed = download(main, form, "000000".equals(server.lastOtp()) ? "111111" : "000000");
        assertEquals("There was a problem with the request. Please try again!", shadowOf(failed).getContentText());
        // A failed download leaves no file behind.
        assertFalse(new File(main.getFilesDir(), "aadhar_12345678901234.pdf").exists());

        // The screen is back on the landing, so the whole flow runs again for a new OTP.
        form = requestOtp(main, 1, "12345678901234", "12/05/2016 10:30:45");
        download(main, form, server.lastOtp());
        assertTrue(new File(main.getFilesDir(), "aadhar_12345678901234.pdf").length() > 0);
    }

    @Test
    public void anEmptyPdfIsReportedAsAFailure() throws Exception {
        MockWebServer portal = new MockWebServer();
        // The only reply has a PDF content type and no body.
        portal.enqueue(new MockResponse().setHeader("Content-Type", "application/pdf"));
        portal.start();
        MainActivity main = StartAndNavigationTest.startApp();
        // The service is started directly with the four extras the screen sends, pointed at the
        // mock portal.
        Intent intent = new Intent("DownloadEAadhaar")
                .putExtra("download_uri", portal.url("/downloadEAadhaar.html").toString())
                .putExtra("imgText", "12345").putExtra("CSRFToken", "token").putExtra("otpField", "123456");
        Robolectric.buildIntentService(AadhaarDownloadService.class, intent).create().handleIntent();
        portal.shutdown();
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // A zero-length PDF yields the failure notification rather than a saved file.
        assertEquals("Sorry! Download could not be completed. Please try again.",
                shadowOf(shadowOf(manager).getNotification(1)).getContentText());
    }

    @Test
    public void detailsOfNoResidentOfferTheFindAadhaarScreen() throws Exception {
        startServer();
        MainActivity main = StartAndNavigationTest.startApp();
        StartAndNavigationTest.content(main).getView().findViewById(R.id.download_aadhaar_tab).performClick();
        final View form = StartAndNavigationTest.content(main).getView();
        waitFor(() -> form.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        ((EditText) form.findViewById(R.id.aadhar_number_input)).setText("999999999999");
        form.findViewById(R.id.submit_form_button).performClick();
        waitFor(() -> "Please check the details and try again.".equals(snackbarText(main)));
        // The snackbar's action goes through onRequestFindAadhaar, and the host switches to the
        // find screen and retitles the action bar.
        main.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertTrue(StartAndNavigationTest.content(main) instanceof FindAadharFragment);
        assertEquals(main.getString(R.string.find_aadhar_string), main.getSupportActionBar().getTitle());
    }

    @Test
    public void landingShowsSendsAndSharesTheSavedFile() throws Exception {
        MainActivity main = StartAndNavigationTest.startApp();
        File pdf = new File(main.getFilesDir(), "aadhar_234567890123.pdf");
        // A one-byte file is written and its path stored where the landing reads it, along with
        // the PIN used for the password toast.
        Files.write(pdf.toPath(), new byte[]{'%'});
        DB.get(main).edit().putString(DB.AADHAAR_FILE_PATH, pdf.getAbsolutePath())
                .putString(DB.PIN_CODE, "560011").apply();
        // The download service's broadcast makes the landing look for the file again.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("aadhaar-downloaded"));
        View landing = StartAndNavigationTest.content(main).getView();

        // Showing the file also toasts the PDF password built from the stored PIN.
        landing.findViewById(R.id.show_aadhaar).performClick();
        Intent shown = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(pdf.getAbsolutePath(), shown.getData().getPath());
        assertEquals("PDF Password is 560011", ShadowToast.getTextOfLatestToast());
        landing.findViewById(R.id.send_aadhaar).performClick();
        Intent sent = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The send intent carries the file as EXTRA_STREAM.
        assertEquals(pdf.getAbsolutePath(), ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        landing.findViewById(R.id.share_app).performClick();
        Intent shared = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text holds a link that contains the app's package name.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("id=io.norvito.aadhaar"));

        // No app takes the intent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for the send
        // intent, and the landing turns that into this snackbar.
        landing.findViewById(R.id.send_aadhaar).performClick();
        waitFor(() -> "No compatible application found to open Aadhaar".equals(snackbarText(main)));
    }
}
