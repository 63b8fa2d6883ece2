/*
 * Checks the screens that show web content by calling the WebViewClient and WebChromeClient
 * callbacks by hand through Robolectric's shadows: the URL each screen loads, recovery after a
 * load error, the script sent when the update page finishes, and picking a file for a page.
 * failAndReload() is shared by the link and contacts screens. The FAQ test checks plain text with
 * a link, and the contacts test reaches its screen through the options menu and a second activity.
 */
package io.norvito.aadhaar;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import io.norvito.aadhaar.ui.activities.MainActivity;
import io.norvito.aadhaar.ui.activities.OptionsActionActivity;
import io.norvito.aadhaar.ui.fragments.ContactFragment;
import io.norvito.aadhaar.ui.fragments.FaqsFragment;
import io.norvito.aadhaar.ui.fragments.LinkAadhaarFragment;
import io.norvito.aadhaar.ui.fragments.UpdateAadharGroupFragment;
import io.norvito.aadhaar.ui.views.AdvancedAadharWebView;
import io.norvito.aadhaar.utils.DB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebScreensTest extends AppTestBase {

    /**
     * Checks the page was loaded, fails it and starts the blank page as the WebView host would, and
     * reloads it with the button.
     */
    private static void failAndReload(View screen, int webViewId, String url) {
        WebView web = (WebView) screen.findViewById(webViewId);
        View reload = screen.findViewById(R.id.reload_page_button);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Only the error callback is called here; the about:blank load checked next must come from
        // the app's own handler.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "down", url);
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        // The reload button is checked only after both callbacks have run, so either of them may
        // be the one that shows it.
        shadowOf(web).getWebViewClient().onPageStarted(web, "about:blank", null);
        assertEquals(View.VISIBLE, reload.getVisibility());
        // The last URL loaded before the click is about:blank, so the button must load the failed
        // URL by name rather than just reload the current page.
        reload.performClick();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void linkAadhaarLoadsTheSeedingPageAndReloadsItAfterAnError() {
        MainActivity main = StartAndNavigationTest.startApp();
        main.findViewById(R.id.link_aadhaar_button).performClick();
        assertTrue(StartAndNavigationTest.content(main) instanceof LinkAadhaarFragment);
        failAndReload(StartAndNavigationTest.content(main).getView(), R.id.link_aadhaar_view,
                "https://rasf.uidai.gov.in/seeding/User/ResidentSelfSeedingpds.aspx");
    }

    @Test
    public void updateAadhaarFillsTheNumberAndUploadsThePickedFile() {
        // The number is stored with slashes, but the script checked below must carry it as
        // 123456789012, so the slashes are removed before the number reaches the page.
        DB.get(RuntimeEnvironment.getApplication()).edit().putString("aadhaar_number", "1234/5678/9012").commit();
        MainActivity main = StartAndNavigationTest.startApp();
        main.findViewById(R.id.update_aadhaar_button).performClick();
        assertTrue(StartAndNavigationTest.content(main) instanceof UpdateAadharGroupFragment);
        AdvancedAadharWebView web = (AdvancedAadharWebView) main.findViewById(R.id.update_aadhar_view);
        String portal = "https://ssup.uidai.gov.in/web/guest/update";
        assertEquals(portal, shadowOf(web).getLastLoadedUrl());
        // onPageFinished is called by hand; the app answers it by loading a javascript: URL, which
        // is read back as the last loaded URL.
        shadowOf(web).getWebViewClient().onPageFinished(web, portal);
        String script = shadowOf(web).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:") && script.contains("insertAadhaarNum('123456789012')"));

        final List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> page = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                answers.add(value);
            }
        };
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Uri picked = Uri.parse("content://files/proof.pdf");
        // onShowFileChooser must return true, which tells the WebView the app will answer the
        // callback. It must also start a chooser that wraps an ACTION_GET_CONTENT intent, for a
        // result.
        assertTrue(chrome.onShowFileChooser(web, page, null));
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // An OK result with a data URI must reach the page as a one-element array holding that
        // URI.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        // A second pick that is cancelled with no data must still answer the page, with null, so
        // each chooser answers its callback exactly once, even on cancel.
        chrome.onShowFileChooser(web, page, null);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void faqsShowTheTextWithAClickableLink() {
        MainActivity main = StartAndNavigationTest.startApp();
        StartAndNavigationTest.openFromDrawer(main, R.id.navigation_item_9);
        assertTrue(StartAndNavigationTest.content(main) instanceof FaqsFragment);
        View screen = StartAndNavigationTest.content(main).getView();
        TextView text = (TextView) screen.findViewById(R.id.faqs_text_view);
        assertTrue(text.getText().toString().contains("What is Aadhaar?"));
        // getSpans collects the URL spans over the whole text; LinkMovementMethod, checked below,
        // is what makes such spans respond to clicks.
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals("https://uidai.gov.in/", links[0].getURL());
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals(View.GONE, screen.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void contactsMenuOpensTheContactsPageWithReload() {
        MainActivity main = StartAndNavigationTest.startApp();
        shadowOf(main).clickMenuItem(R.id.action_contacts);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(OptionsActionActivity.class.getName(), next.getComponent().getClassName());
        // The options activity is built from the intent that the menu click started, so it shows
        // what MainActivity asked for, here the contacts page.
        OptionsActionActivity options = Robolectric.buildActivity(OptionsActionActivity.class, next).setup().get();
        assertEquals(options.getString(R.string.contact_string), options.getSupportActionBar().getTitle());
        assertTrue(StartAndNavigationTest.content(options) instanceof ContactFragment);
        assertEquals(MainActivity.class.getName(), options.getSupportParentActivityIntent().getComponent().getClassName());
        // A true return means the activity handled the Up item.
        assertTrue(shadowOf(options).clickMenuItem(android.R.id.home));
        failAndReload(StartAndNavigationTest.content(options).getView(), R.id.contacts_view,
                "https://uidai.gov.in/contact-support.html");
    }
}
