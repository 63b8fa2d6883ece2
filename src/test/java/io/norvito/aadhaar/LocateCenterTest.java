/*
 * Exercises the centre-locator screen against a local JSON tree. openWithTree writes TREE to a
 * temporary file, points the "firebase.database.file" system property at it and opens the screen
 * from the landing; the After hook clears that property again. One test walks the state, city and
 * locality spinners and checks the lists they fill, the result rows and their tel: links, the text
 * filter and the no-results case. The other checks that answers for a choice the user has already
 * moved away from never reach the lists.
 */
package io.norvito.aadhaar;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import io.norvito.aadhaar.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocateCenterTest extends AppTestBase {

    /**
     * The records are chosen to be filtered out: the same city name is in both states, one
     * Maharashtra city is padded with spaces, and of the five centres only e1 and e2 match state,
     * city and locality together. e3 is in the other state, e4 in another locality, and e5 has its
     * city rewritten to Pune.
     */
    private static final String TREE = "{'cities': {"
            + "'c1': {'state': 'Maharashtra', 'city': 'Pune'},"
            + "'c2': {'state': 'Maharashtra', 'city': ' Aurangabad '},"
            + "'c3': {'state': 'Maharashtra', 'city': 'Mumbai'},"
            + "'c4': {'state': 'Bihar', 'city': 'Aurangabad'}},"
            + "'localities': {"
            + "'l1': {'state': 'Maharashtra', 'city': 'Aurangabad', 'locality': 'Station Road'},"
            + "'l2': {'state': 'Maharashtra', 'city': 'Aurangabad', 'locality': 'Cidco'},"
            + "'l3': {'state': 'Bihar', 'city': 'Aurangabad', 'locality': 'Gandhi Nagar'}},"
            + "'enrolment_centres': {"
            + "'e1': " + centre("Maharashtra", "Station Road", "9 Mock Complex", "0240000105", "31/12/2025") + ","
            + "'e2': " + centre("Maharashtra", "Station Road", "2 Test Lane", "0240000106", "30/06/2026") + ","
            + "'e3': " + centre("Bihar", "Station Road", "1 Other State", "0618000104", "31/01/2026") + ","
            + "'e4': " + centre("Maharashtra", "Cidco", "4 Other Locality", "0240000107", "30/09/2026") + ","
            + "'e5': " + centre("Maharashtra", "Station Road", "5 Other City", "0200000108", "30/09/2026")
                    .replace("Aurangabad", "Pune") + "}}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void forgetTheTree() {
        // Clears the property so that later tests do not load this test's tree.
        System.clearProperty("firebase.database.file");
    }

    /**
     * Every centre is put in the city Aurangabad; callers change that afterwards with replace, as
     * e5 does.
     */
    private static String centre(String state, String locality, String address, String tel, String end) {
        return String.format("{'state': '%s', 'city': 'Aurangabad', 'locality': '%s', 'address': '%s',"
                + " 'contactPerson': 'A. Person', 'contactNumber': '%s', 'endDate': '%s'}",
                state, locality, address, tel, end);
    }

    /** Loads the tree and opens the screen from the landing. */
    private MainActivity openWithTree() throws Exception {
        // The TemporaryFolder rule deletes this file after each test.
        File file = folder.newFile("tree.json");
        Files.write(file.toPath(), TREE.getBytes(StandardCharsets.UTF_8));
        System.setProperty("firebase.database.file", file.getPath());
        MainActivity main = StartAndNavigationTest.startApp();
        StartAndNavigationTest.content(main).getView().findViewById(R.id.locate_enrol_center_button).performClick();
        return main;
    }

    @Test
    public void stateCityAndLocalityListTheMatchingCentres() throws Exception {
        MainActivity main = openWithTree();
        View screen = StartAndNavigationTest.content(main).getView();
        Spinner states = (Spinner) screen.findViewById(R.id.states_spinner);
        Spinner cities = (Spinner) screen.findViewById(R.id.cities_spinner);
        Spinner localities = (Spinner) screen.findViewById(R.id.localities_spinner);
        ListView results = (ListView) screen.findViewById(R.id.centre_search_results);

        select(states, "Maharashtra");
        // " Select" comes first, and the padded ' Aurangabad ' is listed once, trimmed, beside
        // Mumbai and Pune in alphabetical order.
        assertEquals(Arrays.asList(" Select", "Aurangabad", "Mumbai", "Pune"), items(cities.getAdapter()));
        select(cities, "Aurangabad");
        assertEquals(Arrays.asList(" Select", "Cidco", "Station Road"), items(localities.getAdapter()));
        select(localities, "Station Road");
        // %2$s repeats the phone number as the link text; the last %s adds a closing-date line,
        // which only the second row has. Rows are compared as Html.fromHtml text.
        String row = "<br/><b>Address</b> : %s<br/>\n<b>Contact Person</b> : A. Person<br/>\n"
                + "<b>Contact Number : <a href=\"tel:%s\">%2$s</a>%s<br/>";
        assertEquals(Arrays.asList(
                Html.fromHtml(String.format(row, "9 Mock Complex", "0240000105", "")).toString(),
                Html.fromHtml(String.format(row, "2 Test Lane", "0240000106",
                        "\n<br/><b>Closing Date</b> : 30/06/2026")).toString()),
                items(results.getAdapter()));

        // The rows' tel: links open the dialer.
        TextView first = (TextView) results.getAdapter().getView(1, null, results);
        // Position 1 is the first centre, because position 0 holds the list header, whose null
        // item items() leaves out.
        assertTrue(first.getMovementMethod() instanceof LinkMovementMethod);
        URLSpan[] links = ((Spanned) first.getText()).getSpans(0, first.length(), URLSpan.class);
        // Clicking the tel: span must start an activity with the tel URI, which the shadow
        // activity records.
        links[0].onClick(first);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.parse("tel:0240000105"), dial.getData());

        ((EditText) screen.findViewById(R.id.enrolment_center_filter)).setText("test");
        // The filter matches "test" against "2 Test Lane" without regard to case, and it is polled
        // because the filtering does not finish in the same call.
        waitFor(() -> items(results.getAdapter()).size() == 1);
        assertTrue(items(results.getAdapter()).get(0).contains("2 Test Lane"));

        // No city in the tree has this state, so the city list holds only the placeholder and a
        // snackbar reports that nothing was found.
        select(states, "Goa");
        assertEquals(Arrays.asList(" Select"), items(cities.getAdapter()));
        waitFor(() -> "No Results found".equals(snackbarText(main)));
    }

    @Test
    public void resultsOfAnEarlierChoiceDoNotReachTheLists() throws Exception {
        View screen = StartAndNavigationTest.content(openWithTree()).getView();
        Spinner states = (Spinner) screen.findViewById(R.id.states_spinner);
        Spinner cities = (Spinner) screen.findViewById(R.id.cities_spinner);
        Spinner localities = (Spinner) screen.findViewById(R.id.localities_spinner);

        // Bihar is chosen while Maharashtra's cities are still on their way.
        states.setSelection(items(states.getAdapter()).indexOf("Maharashtra"), false);
        // Runs the main looper one task at a time, only until the city list has any item, so later
        // queued work is still pending when Bihar is chosen.
        while (items(cities.getAdapter()).isEmpty()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        select(states, "Bihar");
        // Only Bihar's single city is listed; nothing arriving late for Maharashtra was mixed in.
        assertEquals(Arrays.asList(" Select", "Aurangabad"), items(cities.getAdapter()));

        // The city is changed while a locality's centres are on their way.
        select(cities, "Aurangabad");
        View bar = screen.findViewById(R.id.progress_bar);
        localities.setSelection(items(localities.getAdapter()).indexOf("Gandhi Nagar"), false);
        // Steps until the progress bar shows, that is, until the centre query for Gandhi Nagar has
        // started but not yet been answered.
        while (bar.getVisibility() != View.VISIBLE) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The stand-in hands the centres on at the next turn of the loop, so the tap's callback runs
        // at once here, as it would while a real query is still on the network.
        cities.setSelection(0, false);
        cities.getOnItemSelectedListener().onItemSelected(cities, null, 0, 0);
        // Lets the pending centres arrive; the results must stay empty because they belong to a
        // city that is no longer selected.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(items(((ListView) screen.findViewById(R.id.centre_search_results)).getAdapter()).isEmpty());
    }

    /** Selects as a tap does: Robolectric's setSelection(int) would call the listener twice. */
    private static void select(Spinner spinner, String item) {
        // Passing false as the second argument keeps the selection from animating.
        spinner.setSelection(items(spinner.getAdapter()).indexOf(item), false);
        // Idling runs the selection listener and whatever loads it queues before the caller makes
        // its checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The items as text, without the list's header and footer. */
    private static List<String> items(Adapter adapter) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Null items, such as the header's, are skipped.
            if (item != null) {
                items.add(item.toString());
            }
        }
        return items;
    }
}
