/*
 * Lets the user narrow enrolment centres by state, then city, then locality through three spinners
 * in the list header, and shows the matching centres as HTML entries in a filterable list. Each
 * spinner choice clears the lists below it and detaches their Firebase child listeners through
 * removeChildListeners. It then starts a query whose children fill the next spinner or the
 * results. Each Realtime Database query here matches on one child only, so the callbacks check the
 * rest of the selection on the client and drop children that no longer match. The query and
 * listener fields are shared by the spinner callbacks, removeChildListeners and onDestroyView.
 */
package io.norvito.aadhaar.ui.fragments;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.rengwuxian.materialedittext.MaterialEditText;

import io.norvito.aadhaar.R;
import io.norvito.aadhaar.ui.adapters.CentreResultsAdapter;
import io.norvito.aadhaar.ui.views.AadhaarSnackbar;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class LocateCenterFragment extends BaseFragment {

    /**
     * Index 0 is the placeholder that each spinner callback treats as no choice. Spinner positions
     * index this array directly, so the adapter built from it must keep the same order; for
     * example, position 3 is looked up as "Assam".
     */
    private static String[] STATES = new String[] { "Select", "Andaman and Nicobar Islands",
            "Andhra Pradesh", "Assam", "Bihar", "Chandigarh", "Chattisgarh", "Chhattisgarh", "Dadra and Nagar Haveli",
            "Daman and Diu", "Delhi", "Goa", "Gujarat", "Haryana", "Himachal Pradesh", "Jammu and Kashmir",
            "Jharkhand", "Karnataka", "Kerala", "Lakshadweep", "Madhya Pradesh", "Maharashtra", "Manipur",
            "Meghalaya", "Mizoram", "Odisha", "Orissa", "Puducherry", "Punjab", "Rajasthan", "Sikkim", "Tamil Nadu",
            "Telangana", "Tripura", "Uttar Pradesh", "Uttarakhand", "West Bengal"};

    /**
     * Held as a field because the Snackbars in the Firebase callbacks anchor to it and
     * onDestroyView unhooks its adapter.
     */
    private ListView mSearchResults;

    /**
     * Each reference is reassigned on every selection, each time to the same top-level node:
     * cities, localities or enrolment_centres.
     */
    private DatabaseReference mCitiesRef;
    private DatabaseReference mLocalitiesRef;
    private DatabaseReference mEnrolmentCentresRef;
    // The query and child listener behind each list, kept so that removeChildListeners can detach
    // them.
    private Query mCitiesQuery;
    private ChildEventListener mCitiesListener;
    private Query mLocalitiesQuery;
    private ChildEventListener mLocalitiesListener;
    private Query mEnrolmentCentresQuery;
    private ChildEventListener mEnrolmentCentresListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_locate_center, container, false);
        final ProgressBar bar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // The bar is shown when a query starts and is hidden by the first child that arrives or by
        // a cancellation.
        bar.setVisibility(View.GONE);

        mSearchResults = (ListView) view.findViewById(R.id.centre_search_results);
        // Inflated with the list as parent for its layout params but not attached; addHeaderView
        // makes it part of the list, and the spinners are looked up inside it.
        final View headerView = inflater.inflate(R.layout.enrolment_centre_results_header, mSearchResults, false);
        final TextView footerView = (TextView) inflater.inflate(R.layout.centre_search_results_footer, mSearchResults, false);
        // LinkMovementMethod makes links in the footer text clickable.
        footerView.setMovementMethod(LinkMovementMethod.getInstance());

        mSearchResults.addHeaderView(headerView);
        mSearchResults.addFooterView(footerView);
        // Starts empty; locality choices fill it with Spanned entries built from HTML.
        final ArrayAdapter<CharSequence> resultsAdapter = new CentreResultsAdapter(getActivity(),
                android.R.layout.simple_list_item_1, new ArrayList<CharSequence>());
        mSearchResults.setAdapter(resultsAdapter);

        // The lookup goes through the list rather than the root view; ListView also searches its
        // header and footer views when finding a view by id.
        final MaterialEditText filterText = (MaterialEditText) mSearchResults.findViewById(R.id.enrolment_center_filter);
        filterText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change passes the full current text, not just the edited part, to the
                // results adapter's filter.
                resultsAdapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        final Spinner spinner = (Spinner) headerView.findViewById(R.id.states_spinner);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, STATES);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);

        final Spinner citiesSpinner = (Spinner) headerView.findViewById(R.id.cities_spinner);
        // The adapter keeps this list as its backing store, so clear, add and sort on
        // citiesAdapter change it in place.
        List<String> cities = new ArrayList<>();
        final ArrayAdapter<String> citiesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, cities);
        citiesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        citiesSpinner.setAdapter(citiesAdapter);

        final Spinner localitiesSpinner = (Spinner) headerView.findViewById(R.id.localities_spinner);
        List<String> localities = new ArrayList<>();
        final ArrayAdapter<String> localitiesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, localities);
        localitiesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        localitiesSpinner.setAdapter(localitiesAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Downstream lists are emptied first so a city or locality from the previous state
                // can't stay selectable. This also runs for the placeholder, which leaves both
                // lists empty. Their listeners go too, so earlier results can't reach them.
                removeChildListeners(0);
                citiesAdapter.clear();
                citiesAdapter.notifyDataSetChanged();
                localitiesAdapter.clear();
                localitiesAdapter.notifyDataSetChanged();
                if (position != 0) {
                    citiesAdapter.notifyDataSetChanged();
                    bar.setVisibility(View.VISIBLE);
                    citiesAdapter.clear();
                    // The leading space matters: clear then add puts the placeholder at index 0. A
                    // non-empty trimmed city name begins with a character above U+0020, so the
                    // String sort keeps " Select" first and position 0 of the city spinner still
                    // means no city.
                    citiesAdapter.add(" Select");
                    mCitiesRef = FirebaseDatabase.getInstance().getReference().child("cities");
                    // Captured for the callbacks below. Example: pick Assam, then Bihar before
                    // Assam's data arrives. Assam's value callback can still fire and attach a
                    // child listener, but its children fail the equals check against the current
                    // selection and are discarded.
                    final String state = STATES[position];
                    // limitToFirst(1000) caps the result at 1000 matching children.
                    mCitiesRef.orderByChild("state").equalTo(state).limitToFirst(1000)
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // The value listener only tells an empty result apart from a
                                    // non-empty one. The cities themselves arrive through the
                                    // child listener, which replaces one added for an earlier state.
                                    if (dataSnapshot.exists()) {
                                        if (mCitiesListener != null)
                                            mCitiesQuery.removeEventListener(mCitiesListener);
                                        // The same query is rebuilt for the child listener. That
                                        // listener first delivers onChildAdded once for each
                                        // existing match, then again for later additions.
                                        mCitiesQuery = mCitiesRef.orderByChild("state").equalTo(state)
                                                .limitToFirst(1000);
                                        mCitiesListener = mCitiesQuery
                                                .addChildEventListener(new ChildEventListener() {

                                                    @Override
                                                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                                                        // Callbacks can arrive after the fragment is hidden
                                                        // or its view is gone, or after another state is
                                                        // chosen. Children arriving then are dropped, not
                                                        // deferred.
                                                        if (isVisible() && state.equals(
                                                                STATES[spinner.getSelectedItemPosition()])) {
                                                            bar.setVisibility(View.GONE);
                                                            citiesAdapter.add(dataSnapshot.child("city")
                                                                    .getValue(String.class).trim());
                                                            // Sorting after each add keeps the list in
                                                            // String.compareTo order, which compares UTF-16 code
                                                            // units, so "Zira" sorts before "agra".
                                                            citiesAdapter.sort(new Comparator<String>() {
                                                                @Override
                                                                public int compare(String lhs, String rhs) {
                                                                    return lhs.compareTo(rhs);
                                                                }
                                                            });
                                                            citiesAdapter.notifyDataSetChanged();
                                                        }
                                                    }

                                                    @Override
                                                    public void onChildChanged(DataSnapshot dataSnapshot, String s) { }

                                                    @Override
                                                    public void onChildRemoved(DataSnapshot dataSnapshot) { }

                                                    @Override
                                                    public void onChildMoved(DataSnapshot dataSnapshot, String s) { }

                                                    @Override
                                                    public void onCancelled(DatabaseError databaseError) {
                                                        // The Snackbar is skipped once the fragment is
                                                        // detached; the bar is hidden and the error logged
                                                        // either way.
                                                        if (!isDetached())
                                                            AadhaarSnackbar.make(mSearchResults, "Network error!",
                                                                    Snackbar.LENGTH_LONG).show();
                                                        bar.setVisibility(View.GONE);
                                                        Log.d("FRBase", databaseError.getMessage() +
                                                                databaseError.getDetails() + databaseError.getCode());
                                                    }
                                                });
                                    } else {
                                        // An empty snapshot means no city has this state value, so
                                        // the city spinner holds only the placeholder.
                                        AadhaarSnackbar.make(mSearchResults, "No Results found", Snackbar.LENGTH_LONG).show();
                                        bar.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    if (!isDetached())
                                        AadhaarSnackbar.make(mSearchResults, "Network error!", Snackbar.LENGTH_LONG).show();
                                    bar.setVisibility(View.GONE);
                                }
                            });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        citiesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Localities are cleared on every city change, including a change back to the
                // placeholder, and the listeners that read or fill them are removed.
                removeChildListeners(1);
                localitiesAdapter.clear();
                localitiesAdapter.notifyDataSetChanged();
                if (position != 0) {
                    localitiesAdapter.notifyDataSetChanged();
                    bar.setVisibility(View.VISIBLE);
                    mLocalitiesRef = FirebaseDatabase.getInstance().getReference().child("localities");
                    // Added before any child arrives, so like the city placeholder it sorts to
                    // index 0 ahead of non-empty trimmed names.
                    localitiesAdapter.add(" Select");
                    // equalTo is an exact match on the trimmed city name shown in the spinner, not
                    // on any key.
                    mLocalitiesQuery = mLocalitiesRef.orderByChild("city")
                            .equalTo(citiesAdapter.getItem(position).toString()).limitToFirst(1000);
                    mLocalitiesListener = mLocalitiesQuery.addChildEventListener(new ChildEventListener() {

                        @Override
                        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                            // There is no city check here because this listener is removed
                            // whenever the city changes. The state check below drops localities of
                            // a same-named city in another state, which the city-only query also
                            // returns.
                            if (isVisible()) {
                                bar.setVisibility(View.GONE);
                                String state = dataSnapshot.child("state").getValue(String.class);
                                if (STATES[spinner.getSelectedItemPosition()].equals(state)) {
                                    localitiesAdapter.add(dataSnapshot.child("locality").getValue(String.class).trim());
                                    localitiesAdapter.sort(new Comparator<String>() {
                                        @Override
                                        public int compare(String lhs, String rhs) {
                                            return lhs.compareTo(rhs);
                                        }
                                    });
                                    localitiesAdapter.notifyDataSetChanged();
                                }
                            }
                        }

                        @Override
                        public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                        }

                        @Override
                        public void onChildRemoved(DataSnapshot dataSnapshot) {

                        }

                        @Override
                        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            if (!isDetached())
                                AadhaarSnackbar.make(mSearchResults, "Network error!", Snackbar.LENGTH_LONG).show();
                            bar.setVisibility(View.GONE);
                        }
                    });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        localitiesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final AdapterView<?> parent, View view, final int position, long id) {
                // Choosing the placeholder changes nothing, so the previous results stay in the
                // list.
                if (position != 0) {
                    // Only the centres listener goes; the cities and localities listeners keep
                    // feeding their spinners.
                    removeChildListeners(2);
                    resultsAdapter.clear();
                    bar.setVisibility(View.VISIBLE);
                    mEnrolmentCentresRef = FirebaseDatabase.getInstance().getReference().child("enrolment_centres");
                    // The analytics event is sent on each locality choice, before any centre
                    // arrives and whether or not any match.
                    Answers.getInstance().logCustom(new CustomEvent("Locate Center Successful"));
                    // Centres are fetched by the selected city only, at most 1000 of them; state
                    // and locality are checked per child below.
                    mEnrolmentCentresQuery = mEnrolmentCentresRef.orderByChild("city").
                            equalTo(citiesAdapter.getItem(citiesSpinner.getSelectedItemPosition()).toString())
                            .limitToFirst(1000);
                    mEnrolmentCentresListener = mEnrolmentCentresQuery
                            .addChildEventListener(new ChildEventListener() {

                            @Override
                            public void onChildAdded(DataSnapshot dataSnapshot, String str) {
                                if (isVisible()) {
                                    bar.setVisibility(View.GONE);
                                    String state = dataSnapshot.child("state").getValue(String.class);
                                    String locality = dataSnapshot.child("locality").getValue(String.class);
                                    // position is the locality index captured when this listener
                                    // was made. A later locality choice replaces the listener, so
                                    // the comparison always uses the selection that created it.
                                    if (STATES[spinner.getSelectedItemPosition()].equals(state) &&
                                            localitiesAdapter.getItem(position).equals(locality)) {
                                        String address = dataSnapshot.child("address").getValue(String.class);
                                        String contactPerson = dataSnapshot.child("contactPerson").getValue(String.class);
                                        String contactNumber = dataSnapshot.child("contactNumber").getValue(String.class);
                                        String closingDate = dataSnapshot.child("endDate").getValue(String.class);
                                        final StringBuilder s = new StringBuilder();

                                        // Each entry is an HTML fragment with bold labels and the
                                        // number wrapped in a tel: link, so Html.fromHtml yields a
                                        // Spanned carrying a URL span.
                                        s.append("<br/><b>Address</b> : ").append(address).append("<br/>\n");
                                        s.append("<b>Contact Person</b> : ").append(contactPerson).append("<br/>\n");
                                        s.append("<b>Contact Number : <a href=\"tel:")
                                                .append(contactNumber).append("\">")
                                                .append(contactNumber).append("</a>");
                                        // The closing date line is left out when endDate equals
                                        // the fixed string compared here.
                                        if (!closingDate.equals("31/12/2025"))
                                            s.append("\n<br/><b>Closing Date</b> : ").append(closingDate);
                                        s.append("<br/>");
                                        resultsAdapter.add(Html.fromHtml(s.toString()));
                                    }
                                    // The adapter is notified after every child, including ones
                                    // the check above dropped.
                                    resultsAdapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                            }

                            @Override
                            public void onChildRemoved(DataSnapshot dataSnapshot) {

                            }

                            @Override
                            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                if (!isDetached())
                                    AadhaarSnackbar.make(mSearchResults, "Network error!", Snackbar.LENGTH_LONG).show();
                                bar.setVisibility(View.GONE);
                            }
                        });
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // The field outlives the view, so detaching the adapter drops the list's hold on it. The
        // null check covers a destroy before onCreateView finished. The listeners, which hold the
        // views and adapters, are removed too.
        if (mSearchResults != null)
            mSearchResults.setAdapter(null);
        removeChildListeners(0);
        super.onDestroyView();
    }

    /**
     * Removes the child listeners of the lists from the given one down: 0 cities, 1 localities,
     * 2 enrolment centres.
     */
    private void removeChildListeners(int fromList) {
        // Each check runs only for lists at or below fromList. The centres list is the last one,
        // so its listener is removed for every fromList.
        if (fromList <= 0 && mCitiesListener != null)
            mCitiesQuery.removeEventListener(mCitiesListener);
        if (fromList <= 1 && mLocalitiesListener != null)
            mLocalitiesQuery.removeEventListener(mLocalitiesListener);
        if (mEnrolmentCentresListener != null)
            mEnrolmentCentresQuery.removeEventListener(mEnrolmentCentresListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
