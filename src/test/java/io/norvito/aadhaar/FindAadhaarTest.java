/*
 * Drives the find-Aadhaar screen end to end against the test server from AppTestBase, which hands
 * out captchas and OTPs. requestOtp fills and submits the form, and the OTP step is then finished
 * twice: once by a fake SMS broadcast, once by typing into the OTP field. septets and sms build
 * the raw SMS-DELIVER PDU that the app's SMS receiver reads the OTP from. The steps must stay in
 * order, because the first request fails on a wrong captcha and the later request has to replace
 * the receiver that request registered rather than add a second one.
 */
package io.norvito.aadhaar;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import io.norvito.aadhaar.ui.activities.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class FindAadhaarTest extends AppTestBase {

    /**
     * GSM 7-bit packing; for letters, digits and spaces the GSM alphabet is ASCII.
     */
    private static byte[] septets(String text) {
        // Seven bits per character, rounded up to whole bytes; for "ADHAAR", 6 characters give 42
        // bits and (42 + 7) / 8 = 6 bytes.
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int bit = 0; bit < text.length() * 7; bit++) {
            // Output bit i is bit i % 7 of character i / 7, and it is written to bit i % 8 of byte
            // i / 8, so each character is laid in low bit first and spills into the next byte.
            if ((text.charAt(bit / 7) >> (bit % 7) & 1) != 0) {
                packed[bit / 8] |= 1 << (bit % 8);
            }
        }
        return packed;
    }

    /**
     * An SMS-DELIVER PDU from the alphanumeric sender ADHAAR.
     */
    private static byte[] sms(String body) {
        // Fields in order: service-centre length 0, first octet, sender length in semi-octets,
        // alphanumeric address type, packed sender, protocol id, data coding scheme 0 for the
        // 7-bit alphabet, the seven-octet timestamp, then user-data length and packed body.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        byte[] sender = septets("ADHAAR");
        pdu.write(0x00);
        pdu.write(0x04);
        // The sender length is counted in semi-octets, so the 6 packed bytes of "ADHAAR" are
        // written as 12.
        pdu.write(sender.length * 2);
        pdu.write(0xD0);
        pdu.write(sender, 0, sender.length);
        pdu.write(0x00);
        pdu.write(0x00);
        pdu.write(new byte[]{0x62, 0x21, 0x71, 0x41, 0x01, 0x00, 0x00}, 0, 7);
        // With 7-bit coding the user-data length counts septets, which is the character count and
        // not the packed byte count.
        pdu.write(body.length());
        byte[] text = septets(body);
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }

    /**
     * Waits for the captcha to finish loading, fills in the name, the chosen contact field and the
     * server's latest captcha, submits, then waits for the OTP block and the expected message.
     */
    private void requestOtp(View screen, int field, String value, String sentMessage, MainActivity main)
            throws Exception {
        waitFor(() -> screen.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        ((EditText) screen.findViewById(R.id.full_name)).setText("Asha Rao");
        ((EditText) screen.findViewById(field)).setText(value);
        ((EditText) screen.findViewById(R.id.captcha_input)).setText(server.lastCaptcha());
        // Clears any earlier snackbar first, so that the final wait can only match the message
        // this submit produces.
        waitForNoSnackbar(main);
        screen.findViewById(R.id.submit_form_button).performClick();
        waitFor(() -> screen.findViewById(R.id.otp_layout).getVisibility() == View.VISIBLE);
        waitFor(() -> sentMessage.equals(snackbarText(main)));
    }

    @Test
    public void findsAadhaarWithTheOtpFromTheSmsOrTheEmail() throws Exception {
        startServer();
        // Grants READ_SMS before start-up, so the screen can register its SMS receiver.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        MainActivity main = StartAndNavigationTest.startApp();
        StartAndNavigationTest.openFromDrawer(main, R.id.navigation_item_5);
        final View screen = StartAndNavigationTest.content(main).getView();

        // A wrong captcha first: the next request's SMS receiver takes the place of this one's.
        waitFor(() -> screen.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        ((EditText) screen.findViewById(R.id.captcha_input)).setText("wrong");
        screen.findViewById(R.id.submit_form_button).performClick();
        waitFor(() -> "Please check the details and try again.".equals(snackbarText(main)));
        requestOtp(screen, R.id.mobile_number, "9876543210", "OTP sent to mobile. Please check your SMS inbox.", main);
        // After two requests exactly one receiver answers SMS_RECEIVED, so the failed request's
        // receiver was replaced, not kept alongside.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent("android.provider.Telephony.SMS_RECEIVED")).size());
        String otp = server.lastOtp();
        // Clears the "OTP sent" snackbar so that the wait after the broadcast sees only the new
        // result message.
        waitForNoSnackbar(main);
        main.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{sms(otp + " is your OTP")}));
        // The receiver must find the OTP in the body "<otp> is your OTP" and put it into the OTP
        // field by itself.
        waitFor(() -> otp.equals(((EditText) screen.findViewById(R.id.otp_field)).getText().toString()));
        waitFor(() -> "Aadhaar number sent to your registered mobile number.".equals(snackbarText(main)));
        // On success the OTP block is hidden again.
        assertEquals(View.GONE, screen.findViewById(R.id.otp_layout).getVisibility());

        screen.findViewById(R.id.email_radio_option).performClick();
        // After this request the field is filled with a code that cannot match: "111111" if the
        // server's OTP is "000000", otherwise "000000".
        requestOtp(screen, R.id.email_id, "asha.rao@example.in", "OTP sent to email. Please check your email inbox.", main);
        ((EditText) screen.findViewById(R.id.otp_field)).setText("000000".equals(server.lastOtp()) ? "111111" : "000000");
        waitForNoSnackbar(main);
        screen.findViewById(R.id.otp_submit_button).performClick();
        waitFor(() -> "Incorrect OTP. Please enter the correct OTP.".equals(snackbarText(main)));
        ((EditText) screen.findViewById(R.id.otp_field)).setText(server.lastOtp());
        waitForNoSnackbar(main);
        screen.findViewById(R.id.otp_submit_button).performClick();
        waitFor(() -> "Aadhaar number sent to your registered email ID".equals(snackbarText(main)));
    }
}
