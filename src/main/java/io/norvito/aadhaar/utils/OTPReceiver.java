/*
 * Listens for incoming SMS broadcasts and passes a six-digit code to a registered OTPListener.
 * onReceive decodes each PDU from the intent extras into an SmsMessage, keeps only those whose
 * sender address contains ADHAAR, and reports the first six-digit run in the body.
 * registerListener sets the listener and unregisterListener clears it. While no listener is set,
 * senders are still logged but no code is reported.
 */
package io.norvito.aadhaar.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import io.norvito.aadhaar.debug.AadhaarLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OTPReceiver extends BroadcastReceiver {

    private static final String TAG = OTPReceiver.class.getSimpleName();
    private OTPListener mOtpListener;

    public interface OTPListener {
        void onReceived(String otp);
    }

    /**
     * The leading group matches empty text, so the pattern finds the first six consecutive digits
     * anywhere in the body, and group 0 holds just those digits.
     */
    public Pattern otpPattern = Pattern.compile("(|^)\\d{6}");

    public void registerListener(OTPListener listener) {
        mOtpListener = listener;
    }

    public void unregisterListener() {
        mOtpListener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //---get the SMS message passed in---
        Bundle bundle = intent.getExtras();
        String senderNum;
        String message = "";
        if (bundle != null) {
            //---retrieve the SMS message received---
            Object[] pdus = (Object[]) bundle.get("pdus");
            if (pdus != null) {
                // Each PDU is handled on its own, so a message split across several PDUs is
                // matched part by part, and the listener can be called once for each part that
                // holds a code.
                for (Object o : pdus) {
                    byte[] pdu = (byte[]) o;
                    SmsMessage currentMessage = SmsMessage.createFromPdu(pdu);
                    senderNum = currentMessage.getDisplayOriginatingAddress();
                    message = currentMessage.getDisplayMessageBody();
                    AadhaarLog.i(TAG, "senderNum: " + senderNum);
                    // Skips messages from other senders and does nothing when no listener is
                    // registered.
                    if (senderNum.contains("ADHAAR") && mOtpListener != null) {
                        Matcher matcher = otpPattern.matcher(message);
                        if (matcher.find()) {
                            String otp = matcher.group(0); // get only the number
                            AadhaarLog.d(TAG, "OTP received");
                            mOtpListener.onReceived(otp);
                        }
                    }
                } // end for loop
            }
        }
    }
}
