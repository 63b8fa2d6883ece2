/*
 * Runs an e-Aadhaar PDF download on the IntentService worker thread. An intent with action
 * DownloadEAadhaar carries the form URL and three form values, which downloadEAadhaar posts
 * through an OkHttp client with long timeouts. The response body is streamed into a PDF under
 * Helpers.getAadharCardsStorageDir(), while one notification with id 1 is updated for progress,
 * for each failure and finally for completion. A saved file is handed to the media scanner and
 * DownloadManager, its path is stored in DB, and a local "aadhaar-downloaded" broadcast reports
 * success inside the app. openPdf relies on mNotificationManager, which downloadEAadhaar assigns
 * before any call to it.
 */
package io.norvito.aadhaar.network;

import android.app.DownloadManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import io.norvito.aadhaar.AadharApplication;
import io.norvito.aadhaar.R;
import io.norvito.aadhaar.utils.DB;
import io.norvito.aadhaar.utils.Helpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class AadhaarDownloadService extends IntentService {
    private static final String TAG = AadhaarDownloadService.class.getSimpleName();
    /**
     * Assigned at the start of each download; every notification update and openPdf use it, so it
     * must be set before openPdf runs.
     */
    private NotificationManager mNotificationManager;

    /**
     * Obtained only on the success path, just before the success event is logged at the end of
     * downloadEAadhaar.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    private DownloadManager mDownloadManager;


    /**
     * IntentService needs a name for its worker thread; the class's simple name is used.
     */
    public AadhaarDownloadService() {
        super(TAG);
    }

    /**
     * IntentService calls this on its single worker thread, one intent at a time, so two downloads
     * never run at once.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent, or any action other than DownloadEAadhaar, does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("DownloadEAadhaar".equals(action)) {
                downloadEAadhaar(intent.getExtras());
            }
        }
    }

    private void downloadEAadhaar(final Bundle intentExtras) {
        String uri = intentExtras.getString("download_uri");
        String imgText = intentExtras.getString("imgText");
        String csrfToken = intentExtras.getString("CSRFToken");
        String otpField = intentExtras.getString("otpField");
        // All four extras must be present: download_uri, imgText, CSRFToken and otpField. If any
        // is missing, only a log line is written and no notification appears.
        if (uri != null && imgText != null && csrfToken != null && otpField != null) {
            mNotificationManager = (NotificationManager)
                    AadhaarDownloadService.this.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            // The same builder and notification id 1 are reused for every later update, so each
            // notify replaces the previous message instead of adding a new one. The bar stays
            // indeterminate until bytes arrive.
            builder.setContentTitle("e-Aadhaar Download")
                    .setContentText("Download in progress")
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setSmallIcon(android.R.drawable.ic_notification_overlay)
                    .setAutoCancel(true)
                    .setProgress(100, 0, true);

            // For now the tap action wraps an empty Intent; on success it is replaced by the PDF
            // chooser.
            Intent notificationIntent = new Intent();
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);
            builder.setContentIntent(pendingIntent);
            mNotificationManager.notify(1, builder.build());
            Bundle params = new Bundle();
            File file;
            String filename;
            long total = 0;
            // A null storage directory skips the network call entirely and ends in the
            // FILE_CREATION_ERROR branch.
            File path = Helpers.getAadharCardsStorageDir();
            if (path != null) {
                // newBuilder derives a client from the shared one and keeps its connection pool
                // and other settings, but allows up to 240 seconds each for connect, read and
                // write.
                OkHttpClient bigClient = NetworkRequestQueue.getOkHttpClient().newBuilder().connectTimeout(240, TimeUnit.SECONDS)
                        .readTimeout(240, TimeUnit.SECONDS)
                        .writeTimeout(240, TimeUnit.SECONDS).build();
                // The three extras are sent as a URL-encoded form POST.
                RequestBody rbody = new FormBody.Builder()
                        .add("imgText", imgText)
                        .add("CSRFToken", csrfToken)
                        .add("otpField", otpField)
                        .build();
                // Same desktop browser User-Agent string as AadhaarRequest.USER_AGENT.
                Request request = new Request.Builder()
                        .url(uri)
                        .header("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.106 Safari/537.36")
                        .post(rbody)
                        .build();
                Response response;
                try {
                    // execute blocks this worker thread until response headers arrive, or until a
                    // network error or timeout throws.
                    response = bigClient.newCall(request).execute();
                } catch (IOException e) {
                    Answers.getInstance().logCustom(new CustomEvent("FILE_DOWNLOAD_ERROR"));
                    Log.d(TAG, "Error downloading file" + "imgText = " + imgText);
                    builder.setContentText("Sorry! File could not be created. Try again");
                    builder.setProgress(0, 0, false);
                    mNotificationManager.notify(1, builder.build());
                    return;
                }
                Log.d(TAG, response.toString());
                // A non-2xx status is reported and its code logged to Answers. The response is
                // closed to release the connection before returning.
                if (!response.isSuccessful()) {
                    Log.d(TAG, "Error downloading file code:" + response.code() + "imgText = " + imgText);
                    builder.setContentText("Aadhaar UIDAI server is experiencing problems. Please try again later.");
                    Answers.getInstance().logCustom(new CustomEvent("FILE_DOWNLOAD_RESPONSE_ERROR")
                            .putCustomAttribute("code", response.code()));
                    builder.setStyle(new NotificationCompat.BigTextStyle()
                            .bigText("Aadhaar UIDAI server is experiencing problems. Please try again later."));
                    builder.setProgress(0, 0, false);
                    mNotificationManager.notify(1, builder.build());
                    response.close();
                    return;
                } else if (response.header("Content-Type") == null || response.header("Content-Type").contains("text/html")) {
                    builder.setContentText("There was a problem with the request. Please try again!");
                    Answers.getInstance().logCustom(new CustomEvent("FILE_DOWNLOAD_HEADER_ERROR"));
                    builder.setStyle(new NotificationCompat.BigTextStyle()
                            .bigText("There was a problem with the request. Please try again!"));
                    builder.setProgress(0, 0, false);
                    mNotificationManager.notify(1, builder.build());
                    response.close();
                    return;
                }
                ResponseBody responseBody = response.body();
                // contentLength is -1 when the server sends no length; progress then stays at 0%.
                long contentLength = responseBody.contentLength();
                BufferedSource source = responseBody.source();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
                // The file name comes from the stored Aadhaar number. If none is stored, the
                // current time as yyyyMMddHHmmss is used, so each such download gets its own name.
                String aadhaar = DB.get(this).getString(DB.AADHAR_NUMBER, dateFormat.format(new Date()));
                StringBuilder aadhaarNumber = new StringBuilder();
                // Every '/' is dropped so the value fits in one file name: 1234/5678/9012 becomes
                // aadhar_123456789012.pdf. An existing file with that name is overwritten.
                if (!aadhaar.isEmpty()) {
                    int length = aadhaar.length();
                    for (int i = 0; i < length; i++) {
                        if (aadhaar.charAt(i) != '/') {
                            aadhaarNumber.append(aadhaar.charAt(i));
                        }
                    }
                }
                filename = String.format("aadhar_%s.pdf", aadhaarNumber.toString());
                file = new File(path, filename);
                BufferedSink sink;
                try {
                    // Okio.sink opens the file for writing; FileNotFoundException here means the
                    // file cannot be created or opened.
                    sink = Okio.buffer(Okio.sink(file));
                } catch (FileNotFoundException fnfe) {
                    builder.setContentText("Sorry! File could not be loaded. Try again");
                    builder.setProgress(0, 0, false);
                    mNotificationManager.notify(1, builder.build());
                    Answers.getInstance().logCustom(new CustomEvent("FILE_LOAD_ERROR"));
                    response.close();
                    return;
                }
                try {
                    long read;
                    // Each read moves up to 1024 bytes into the sink's buffer and returns -1 at
                    // end of stream, and each chunk posts a notification. Example: contentLength
                    // 2,000,000 and total 500,000 give (500,000 * 100) / 2,000,000 = 25%. The
                    // product is computed in long, so large files do not overflow.
                    while ((read = source.read(sink.buffer(), 1024)) != -1) {
                        total += read;
                        int progress = contentLength > 0 ? (int) ((total * 100) / contentLength) : 0;
                        builder.setContentText(progress + "%");
                        builder.setProgress(100, progress, false);
                        mNotificationManager.notify(1, builder.build());
                    }
                    sink.writeAll(source);
                    // flush pushes any bytes still held in the sink's buffer out to the file.
                    sink.flush();
                } catch (IOException e) {
                    builder.setContentText("Sorry! Download could not be completed. Please try again.");
                    Answers.getInstance().logCustom(new CustomEvent("FILE_DOWNLOAD_COMPLETION_ERROR"));
                    builder.setProgress(0, 0, false);
                    mNotificationManager.notify(1, builder.build());
                    return;
                } finally {
                    Util.closeQuietly(sink);
                    Util.closeQuietly(response);
                }
            } else {
                builder.setContentText("Sorry! File could not be created. Try again");
                Answers.getInstance().logCustom(new CustomEvent("FILE_CREATION_ERROR"));
                builder.setProgress(0, 0, false);
                mNotificationManager.notify(1, builder.build());
                return;
            }
            // An empty file counts as a failed download; only a non-empty file is published.
            if (file.length() != 0) {
                String[] paths = new String[]{file.getAbsolutePath()};
                // The MediaScannerConnection scan and the ACTION_MEDIA_SCANNER_SCAN_FILE broadcast
                // both ask the system to index the new PDF.
                MediaScannerConnection.scanFile(AadharApplication.appContext, paths, null, null);
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(file.getAbsoluteFile())));

                Answers.getInstance().logCustom(new CustomEvent("Download Successful"));
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                DB.get(AadhaarDownloadService.this).edit().putString(DB.AADHAAR_FILE_PATH, file.getAbsolutePath()).apply();
                Log.d(TAG, "File downloaded in " + file.getAbsolutePath());
                try {
                    Log.d(TAG, file.getCanonicalPath() + " - " + file.length() + " - " + file.getName() + " - " + file.getPath());
                } catch (Exception e) {
                    Log.d(TAG, "exception", e);
                }
                openPdf(file);
            } else {
                Log.d(TAG, "File garbage");
                builder.setContentText("Sorry! Download could not be completed. Please try again.");
                builder.setProgress(0, 0, false);
                mNotificationManager.notify(1, builder.build());
                return;
            }

            // show_dialog is set to 10 only when the key is still absent (default -2), which is on
            // the first successful download. Later downloads keep whatever value it holds.
            int downloadCount = DB.get(AadhaarDownloadService.this).getInt("show_dialog", -2);
            if (downloadCount == -2) {
                DB.get(AadhaarDownloadService.this).edit().putInt("show_dialog", 10).apply();
            }

            // The PIN code is shown as the PDF password only if the stored value is all digits.
            // The default "garbage", or any other text, gives the phrase "your PIN Code" instead.
            String pinCode = DB.get(this).getString(DB.PIN_CODE, "garbage");
            String digitsPinCode;
            if (TextUtils.isDigitsOnly(pinCode)) {
                digitsPinCode = pinCode;
            } else {
                digitsPinCode = "your PIN Code";
            }
            String finalPdfPassword = "PDF Password is " + digitsPinCode + ". Click to open.";
            builder.setContentTitle("eAadhaar Downloaded");
            builder.setContentText(finalPdfPassword);
            builder.setProgress(0, 0, false);
            // openPdf cancels notification 1 again and returns a chooser, which becomes the tap
            // action. The notify below then posts the finished notification under the same id.
            Intent notificationOpenPdfIntent = openPdf(file);
            // Request code 1 differs from the 0 used earlier. FLAG_UPDATE_CURRENT makes an
            // existing matching PendingIntent take this chooser's extras.
            PendingIntent pendingOpenPdf = PendingIntent.getActivity(this, 1, notificationOpenPdfIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingOpenPdf);
            mNotificationManager.notify(1, builder.build());
            FirebaseMessaging.getInstance().subscribeToTopic("aadhaar_download_successful");
            // addCompletedDownload needs API 12. It lists the PDF among system downloads with
            // showNotification false, so the app's own notification stays the only one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                mDownloadManager.addCompletedDownload(filename, "Aadhaar Card", true, "application/pdf", file.getAbsolutePath(), file.length(), false);
            }
            // mFirebaseAnalytics was assigned on the success path above, so it is non-null here;
            // params is an empty Bundle.
            mFirebaseAnalytics.logEvent("aadhaar_downloaded_successfully", params);
            Log.d("FirebaseEvents", "aadhaar_downloaded_successfully");
            // A local broadcast reaches only receivers registered in this process for
            // "aadhaar-downloaded".
            Intent intentLocal = new Intent("aadhaar-downloaded");
            LocalBroadcastManager.getInstance(AadhaarDownloadService.this).sendBroadcast(intentLocal);
        } else {
            Log.d(TAG, "Set download uri");
        }
    }

    private Intent openPdf(File file) {
        mNotificationManager.cancel(1);
        Intent intentOpen = new Intent(Intent.ACTION_VIEW);
        intentOpen.setDataAndType(Uri.fromFile(file), "application/pdf");
        intentOpen.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        return Intent.createChooser(intentOpen, getResources().getString(R.string.open_aadhar));
    }
}
