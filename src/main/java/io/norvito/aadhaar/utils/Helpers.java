/*
 * Static utilities used across the app: hiding the keyboard, fetching a bitmap over HTTP, choosing
 * a folder for saved Aadhaar PDFs, reading the app version, and launching chooser intents to view,
 * send or share. The PDF helpers work with the file path and PIN code stored through DB. Several
 * helpers rely on AadharApplication.appContext being set before they run. Most failures are
 * reported as null or false return values instead of thrown exceptions.
 */
package io.norvito.aadhaar.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import io.norvito.aadhaar.AadharApplication;
import io.norvito.aadhaar.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Helpers {

    /**
     * Does nothing for a null view. Otherwise it asks the input method service to hide the soft
     * keyboard for that view's window, but only while an input method is active.
     */
    public static void hideKeyboard(View viewToBeVisible) {
        if (viewToBeVisible != null) {
            InputMethodManager imm = (InputMethodManager) viewToBeVisible.getContext().
                    getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(viewToBeVisible.getWindowToken(), 0);
            }
        }
    }

    /**
     * Blocks the calling thread for the whole download, so it must run off the main thread. It
     * returns null on any I/O error, including a malformed URL, and also when the stream cannot be
     * decoded as an image.
     */
    public static Bitmap getBitmapFromURL(String src) {
        Bitmap bitmap = null;
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (IOException ignored) {
        }
        return bitmap;
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        // Only the mounted state counts; a read-only mount returns false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Prefers the public Downloads folder when external storage is mounted, and otherwise uses the
     * app's internal files folder.
     */
    public static File getAadharCardsStorageDir() {
        File storageDir;
        if (isExternalStorageWritable()) {
            Log.d("Helpers", "external storage writable");
            storageDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            // mkdirs returns false both on failure and when the folder already exists, so
            // isDirectory tells the two apart; null is returned only when the folder is still
            // missing.
            if (!storageDir.mkdirs()) {
                if (!storageDir.isDirectory()) {
                    Log.d("Helpers", "Directory doesn't exist");
                    return null;
                }
            }
        } else {
            storageDir = AadharApplication.appContext.getFilesDir();
            Log.d("Helpers", "Using internal directory");
        }
        return storageDir;
    }

    /**
     * Reads the version name from the package manager for this app's own package, or returns null
     * if the package lookup fails.
     */
    public static String getVersionName() {
        String versionName = null;
        try {
            versionName = AadharApplication.appContext.getPackageManager()
                    .getPackageInfo(AadharApplication.appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("Helpers", "name not found exception");
        }

        return versionName;
    }

    /**
     * Returns the PDF saved earlier when its stored path still names an existing regular file. It
     * returns null when no path is stored, or when the file was deleted or the path is a
     * directory.
     */
    public static File checkAndShowIfAlreadyDownloaded(Context context) {
        // check if a previously downloaded file still exists
        String path = DB.get(context).getString(DB.AADHAAR_FILE_PATH, null);
        if (path != null) {
            File fileOnDisk = new File(path);
            if (fileOnDisk.exists() && fileOnDisk.isFile()) {
                return fileOnDisk;
            }
        }
        return null;
    }

    /**
     * Shows a chooser for apps that view PDFs. On success it also shows a toast with the PIN code
     * saved under DB.PIN_CODE, or a placeholder phrase when none was saved. It returns false if no
     * activity can handle the chooser.
     */
    public static boolean openPdf(File file, Activity activity) {
        boolean opened = false;
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(Uri.fromFile(file), "application/pdf");
        // FLAG_ACTIVITY_NO_HISTORY on the viewer intent keeps the viewer out of the back stack
        // once the user leaves it.
        target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        Intent intent = Intent.createChooser(target, activity.getResources().getString(R.string.open_aadhar));
        try {
            activity.startActivity(intent);
            String pdfPassword = DB.get(activity)
                    .getString(DB.PIN_CODE, "your PIN Code");
            String message = "PDF Password is " + pdfPassword;
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            opened = true;
        } catch (ActivityNotFoundException ex) {
        }
        return opened;
    }

    /**
     * Offers the file as a PDF attachment through a send chooser. It returns true once the chooser
     * starts and false if no activity can handle it.
     */
    public static boolean sendPdf(File file, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.setType("application/pdf");
        intent = Intent.createChooser(intent, activity.getResources().getString(R.string.open_aadhar));
        boolean shared = false;
        try {
            activity.startActivity(intent);
            shared = true;
        } catch (ActivityNotFoundException ex) {
        }
        return shared;
    }

    /**
     * Shares a plain-text link to the app's store page through a chooser titled with the same
     * string as the PDF choosers.
     */
    public static boolean shareApp(Activity activity) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=io.norvito.aadhaar");
        share.setType("text/plain");
        share = Intent.createChooser(share, activity.getResources().getString(R.string.open_aadhar));
        boolean shared = false;
        try {
            activity.startActivity(share);
            shared = true;
        } catch (ActivityNotFoundException ex) {
        }
        return shared;
    }
}
