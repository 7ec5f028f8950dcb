/*
 * Runs the main search screen. A query typed in the search field goes either to a number-style
 * brand search or to a description search, and the results fill the first list; picking a result,
 * a suggestion or a cross reference loads an article page into the second list. One list is shown
 * at a time. The visibility of each list's swipe container is what onRefresh reads to decide which
 * request to repeat, using the queries kept in first_search, second_search and
 * second_search_number. Alongside this, the fragment works out the user's city: from preferences,
 * from a location fix turned into a postal code and then a city, or from a default, and textCity
 * both formats and stores the name.
 */
package ru.synovia.formycar.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.kayvannj.permission_utils.Func;
import com.github.kayvannj.permission_utils.PermissionUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.koushikdutta.async.http.BasicNameValuePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.synovia.formycar.BaseActivity;
import ru.synovia.formycar.MainActivity;
import ru.synovia.formycar.R;
import ru.synovia.formycar.adapter.AutoConliteTermAdapter;
import ru.synovia.formycar.adapter.FirstStepSearchAdapter;
import ru.synovia.formycar.adapter.SecondStepSearchAdapter;
import ru.synovia.formycar.api.ArticleSearchApi;
import ru.synovia.formycar.api.BrandsSearchApi;
import ru.synovia.formycar.api.CityApi;
import ru.synovia.formycar.api.CountriesApi;
import ru.synovia.formycar.api.CreateGuestApi;
import ru.synovia.formycar.api.DescSearchApi;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.PostalCodeApi;
import ru.synovia.formycar.api.ProfilePushIdApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.api.SearchTipsApi;
import ru.synovia.formycar.model.ArticleModel;
import ru.synovia.formycar.model.CityModel;
import ru.synovia.formycar.model.CreateGuestModel;
import ru.synovia.formycar.model.FirstStepModel;
import ru.synovia.formycar.model.TermModel;
import ru.synovia.formycar.utils.Utils;

import trikita.log.Log;

/**
 * Acts as the refresh listener of both swipe containers; onRefresh tells them apart by which one
 * is VISIBLE when the gesture fires.
 */
public class MainFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    // fragment initialization parameters
    private static final String ARG_BRAND = "brand";
    private static final String ARG_NUMBER = "number";
    /**
     * Holds the results of a brand or description search; it is shown while
     * second_step_recycler_view is hidden, and the reverse.
     */
    public RecyclerView first_step_recycler_view;
    private TextView city;

    /**
     * Holds the article page built by loadSecondStep, whose rows include the cross references that
     * open further articles.
     */
    public RecyclerView second_step_recycler_view;
    /**
     * A HashMap preloaded with two entries under the NAME and HINT_NAME keys; as a non-static
     * inner class, each instance holds a reference to its MainFragment.
     */
    public class Hardware extends HashMap<String, String> {
        public static final String NAME = "name";
        public static final String HINT_NAME = "hint";

        public Hardware(String name, String hint) {
            super.put(NAME, name);
            super.put(HINT_NAME, hint);
        }
    }

    /**
     * Current city name; textCity and location() write it, and the city picker is opened with it.
     */
    private String myCity = "";

    /**
     * Puts brand and number into the arguments bundle, which the framework keeps when it recreates
     * the fragment; onCreate reads them back.
     */
    public static MainFragment newInstance(String brand, String number) {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BRAND, brand);
        args.putString(ARG_NUMBER, number);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Filled from the arguments in onCreate; when both are non-empty, onCreateView opens that
     * article at once.
     */
    private String brand;
    private String number;

    /**
     * Without arguments, brand and number stay null, and onCreateView then skips the direct
     * article load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            brand = getArguments().getString(ARG_BRAND);
            number = getArguments().getString(ARG_NUMBER);
        }
    }

    /**
     * Takes the query, which is submitted with the keyboard's search action, and shows tip
     * suggestions in its drop-down.
     */
    private AutoCompleteTextView search_articul;
    /**
     * Adapter of the first list, reused across searches by replacing its models; the second list
     * gets a new adapter for each article.
     */
    private FirstStepSearchAdapter adapter;
    /**
     * Set VISIBLE together with the first list and INVISIBLE when it is hidden, so onRefresh can
     * tell that first_search is the query to repeat.
     */
    private SwipeRefreshLayout mSwipeRefreshLayoutFirst;
    private SwipeRefreshLayout mSwipeRefreshLayoutSecond;

    /**
     * Wires the screen: city lookup, guest creation, city picker, both lists, the search action
     * and the suggestion watcher. It then clears the search and, when brand and number arguments
     * were given, opens that article.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setTitle(null);
        // Inflate the layout for this fragment
        if (isNoRotated()) return rootView;

        // Reached only when isNoRotated() is false; otherwise the earlier rootView is returned and
        // none of the listeners below are attached again.
        rootView = inflater.inflate(R.layout.fragment_main, container, false);

        mSwipeRefreshLayoutFirst = (SwipeRefreshLayout) rootView.findViewById(R.id.first_swipe_container);
        mSwipeRefreshLayoutFirst.setOnRefreshListener(this);
        mSwipeRefreshLayoutFirst.setColorSchemeResources(R.color.colorPrimary);

        mSwipeRefreshLayoutSecond = (SwipeRefreshLayout) rootView.findViewById(R.id.second_swipe_container);
        mSwipeRefreshLayoutSecond.setOnRefreshListener(this);
        mSwipeRefreshLayoutSecond.setColorSchemeResources(R.color.colorPrimary);


        // Must be found before location() runs, since every branch of location() writes to this
        // label.
        city = (TextView) rootView.findViewById(R.id.txt_city);
        // A tap on empty space in the screen hides the soft keyboard.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(getActivity());
            }
        });
        // Also fills myCity from preferences before the guest request below is built.
        location();
        // An empty stored user id means no account exists yet, so a guest is created; with an id
        // present, only the internet check runs.
        if (Utils.getSharedPreferences( getContext() ).getString(Utils.STORAGE_FIELD_USERID, "").isEmpty()) {
            CreateGuestApi<CreateGuestModel> createGuestApi = new  CreateGuestApi<>(getContext());
            ArrayList<BasicNameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("city", myCity));
            // The new id is committed first, because the push-token registration below reads it
            // back from preferences.
            createGuestApi.requestPost(null, new ICallBackTApi<CreateGuestModel>() {
                @Override
                public void onComplete(CreateGuestModel result) {
                    // A reply that arrives after the fragment has been detached finds getContext()
                    // null and is dropped before preferences are touched.
                    if (getContext()==null) {
                        return;
                    }
                    Utils.getSharedPreferencesEditor(getContext()).putString(Utils.STORAGE_FIELD_USERID, result.userId).commit();
                    Log.d("updatePushId on createGuest");
                    // Registers the current Firebase token under the new guest id; both callbacks
                    // are empty, so the outcome is not reported.
                    String refreshedToken = FirebaseInstanceId.getInstance().getToken();
                    String userId = Utils.getSharedPreferences( getContext() ).getString(Utils.STORAGE_FIELD_USERID, "");
                    ProfilePushIdApi profilePushIdApi = new ProfilePushIdApi( getContext() );
                    profilePushIdApi.requestAddToken( userId, refreshedToken, new ICallBackTApi() {
                        @Override
                        public void onComplete(Object result) {

                        }

                        @Override
                        public void onException(RequestException ex) {

                        }
                    } );
                }

                @Override
                public void onException(RequestException ex) {
                    // A failed guest creation is only logged; the user id stays empty, so the next
                    // onCreateView tries again.
                    Log.e("onException", ex);
                    return;
                }
            });
        } else {
            BaseActivity.checkInternet(getContext());
        }

        // Opens the city picker, seeded with the current city name.
        rootView.findViewById(R.id.select_city).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBaseActivity().newFragment(CityFragment.newInstance(myCity), R.layout.fragment_city, true);
            }
        });

        first_step_recycler_view = (RecyclerView)rootView.findViewById(R.id.first_step_recycler_view);
        first_step_recycler_view.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        first_step_recycler_view.setLayoutManager(llm);
        // Each row's tag holds its FirstStepModel; a click hides the first list, remembers brand
        // and number for refresh, and opens the article as a new search.
        adapter = new FirstStepSearchAdapter(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("ttttttt click item first");
                FirstStepModel firstStepModel = (FirstStepModel) v.getTag();
                first_step_recycler_view.setVisibility(View.GONE);
                mSwipeRefreshLayoutFirst.setVisibility(View.INVISIBLE);
                second_search = firstStepModel.brand;
                second_search_number = firstStepModel.number;
                loadSecondStep(firstStepModel.brand, firstStepModel.number, 0, true, true);
            }
        });
        first_step_recycler_view.setAdapter(adapter);

        // Set up like the first list, with its own layout manager, since one LayoutManager cannot
        // serve two RecyclerViews.
        second_step_recycler_view = (RecyclerView)rootView.findViewById(R.id.second_step_recycler_view);
        second_step_recycler_view.setHasFixedSize(true);
        LinearLayoutManager llm2 = new LinearLayoutManager(getContext());
        second_step_recycler_view.setLayoutManager(llm2);
        // the tag holds the last known visibility, so the swipe container can follow it
        second_step_recycler_view.setTag(second_step_recycler_view.getVisibility());
        // Runs after every layout pass; comparing with the tag means the swipe container changes
        // only when the list's visibility really changed, for example VISIBLE to GONE.
        second_step_recycler_view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                int currentVisibility = second_step_recycler_view.getVisibility();
                // The tag holds a boxed Integer, which is unboxed here for the comparison with the
                // int visibility.
                if ((Integer)second_step_recycler_view.getTag() != currentVisibility)
                {
                    second_step_recycler_view.setTag(second_step_recycler_view.getVisibility());
                    mSwipeRefreshLayoutSecond.setVisibility(second_step_recycler_view.getVisibility());
                }
            }
        });

        search_articul = (AutoCompleteTextView) rootView.findViewById(R.id.search_articul);
        // Clear button: empties the field, focuses it and reopens the keyboard; the text watcher
        // shows or hides this button as the text changes.
        rootView.findViewById(R.id.cleare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search_articul.setText("");
                search_articul.requestFocus();
                Utils.showKeyboard(getContext());
            }
        });
        // Created before the watcher below can fire, because every delayed tip search reuses this
        // one instance.
        searchTipsApi = new SearchTipsApi<>(getActivity());
        search_articul.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent ev) {
                // Only IME_ACTION_SEARCH is handled here; returning true consumes it, and any
                // other action returns false so default handling continues.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    setProgressLayout(true);
                    search_articul.dismissDropDown();
                    Utils.hideKeyboard(getActivity());
                    // Stored so that onRefresh can repeat the same query with the same
                    // classification.
                    first_search = search_articul.getText().toString();
                    // thisIsNumber picks the API: number-like text goes to the brand search,
                    // anything else to the description search.
                    if(thisIsNumber(search_articul.getText().toString())) {
                        BrandsSearchApi<ArrayList<FirstStepModel>> brandsSearchApi = new BrandsSearchApi<>(getContext());
                        brandsSearchApi.request(search_articul.getText().toString(), new ICallBackTApi<ArrayList<FirstStepModel>>() {
                            @Override
                            public void onComplete(ArrayList<FirstStepModel> result) {
                                setProgressLayout(false);
                                // A reply that comes after the screen was left has nothing to
                                // show on, and getActivity() is null by then.
                                if (getActivity() == null) return;
                                ((MainActivity)getActivity()).secondary = false;
                                // Shows the first list and hides the article page together with
                                // its swipe container.
                                first_step_recycler_view.setVisibility(View.VISIBLE);
                                mSwipeRefreshLayoutFirst.setVisibility(View.VISIBLE);
                                second_step_recycler_view.setVisibility(View.GONE);
                                mSwipeRefreshLayoutSecond.setVisibility(View.INVISIBLE);
                                // Moves the reused list back to its first row before the new
                                // models are set.
                                first_step_recycler_view.scrollToPosition(0);
                                // true marks these as number-search results; the description path
                                // passes false.
                                adapter.setFirstStepModels(result, true);
                                adapter.notifyDataSetChanged();
                                // An empty result shows a no-results toast and hides the first
                                // list again, leaving neither list on screen.
                                if(result.size() == 0){
                                    Toast.makeText(getContext(), "Поиск не дал результатов", Toast.LENGTH_SHORT).show();
                                    first_step_recycler_view.setVisibility(View.GONE);
                                    mSwipeRefreshLayoutFirst.setVisibility(View.INVISIBLE);
                                }
                            }

                            @Override
                            public void onException(RequestException ex) {
                                // On failure the first list is hidden; the progress layout is
                                // turned off on both outcomes.
                                Log.e(ex);
                                setProgressLayout(false);
                                first_step_recycler_view.setVisibility(View.GONE);
                                mSwipeRefreshLayoutFirst.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                    else{ //description search
                        // Description search: same handling as above, without the scroll reset and
                        // with false passed to the adapter.
                        DescSearchApi<ArrayList<FirstStepModel>> descSearch = new DescSearchApi<>(getContext());
                        descSearch.request(search_articul.getText().toString(), new ICallBackTApi<ArrayList<FirstStepModel>>() {
                            @Override
                            public void onComplete(ArrayList<FirstStepModel> result) {
                                setProgressLayout(false);
                                if (getActivity() == null) return;
                                ((MainActivity)getActivity()).secondary = false;
                                second_step_recycler_view.setVisibility(View.GONE);
                                mSwipeRefreshLayoutSecond.setVisibility(View.INVISIBLE);
                                first_step_recycler_view.setVisibility(View.VISIBLE);
                                mSwipeRefreshLayoutFirst.setVisibility(View.VISIBLE);
                                // false tells the adapter these models came from a description
                                // search.
                                adapter.setFirstStepModels(result, false);
                                adapter.notifyDataSetChanged();
                                if(result.size() == 0){
                                    Toast.makeText(getContext(), "Поиск не дал результатов", Toast.LENGTH_SHORT).show();
                                    first_step_recycler_view.setVisibility(View.GONE);
                                    mSwipeRefreshLayoutFirst.setVisibility(View.INVISIBLE);
                                }
                            }

                            @Override
                            public void onException(RequestException ex) {
                                Log.e(ex);
                                setProgressLayout(false);
                                first_step_recycler_view.setVisibility(View.GONE);
                                mSwipeRefreshLayoutFirst.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                    return true;
                }
                return false;
            }
        });
        // Fetches tips 300 ms after the last edit once the text has three or more characters;
        // lastText and isSetText are this watcher's own state.
        search_articul.addTextChangedListener(new TextWatcher() {
            // Last text handled, used to skip callbacks that bring no change; it starts empty, so
            // clearing an already empty field does nothing.
            String lastText = "";
            // Raised just before a chosen suggestion is written into the field, so the resulting
            // callback does not start another tip search.
            boolean isSetText;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                Log.d("afterTextChanged", isSetText, lastText, editable.toString());
                // The callback caused by a chosen suggestion: pending tip searches are cancelled
                // and the flag is lowered, so only this one callback is skipped.
                if (isSetText) {
                    handlerSearch.removeCallbacksAndMessages(null);
                    isSetText = false;
                    return;
                }
                // Unchanged text, such as clearSearch on an empty field, returns before the clear
                // button or the tips are touched.
                if (lastText.equals(editable.toString())){
                    return;
                }
                lastText = editable.toString();
                // The clear button is shown for any non-empty text and removed when the field is
                // empty.
                if(editable.toString().length() != 0){
                    rootView.findViewById(R.id.cleare).setVisibility(View.VISIBLE);
                }
                else{
                    rootView.findViewById(R.id.cleare).setVisibility(View.GONE);
                }
                // Tips need at least three characters: "ab" schedules nothing, while "abc"
                // schedules a request.
                if (editable.toString().length() > 2) {
                    // Called once the user completes typing
                    if (runnableSearch!= null){
                        // Cancels the request scheduled by the previous keystroke, so only an edit
                        // followed by a 300 ms pause reaches the API.
                        handlerSearch.removeCallbacks(runnableSearch);
                    }
                        runnableSearch = new Runnable() {
                        @Override
                        public void run() {
                            // Sends the field's text to the tip API; each reply replaces the
                            // drop-down adapter and its click listener.
                            searchTipsApi.request(editable.toString(),new ICallBackTApi<ArrayList<TermModel>>(){
                                @Override
                                public void onComplete(final ArrayList<TermModel> result) {
                                    // termList is rebuilt in the same order as result, so
                                    // drop-down position i also indexes result in the click
                                    // handler.
                                    termList = new ArrayList<>();
                                    for (TermModel termModel: result) {
                                        termList.add(new TermItem(termModel.brand, termModel.number, termModel.descr));
                                    }
                                    // mActivity is the activity reference kept by the base
                                    // fragment.
                                    AutoConliteTermAdapter autoConliteTermAdapter = new AutoConliteTermAdapter(mActivity, termList);
                                    search_articul.setAdapter(autoConliteTermAdapter);
                                    search_articul.showDropDown();
                                    search_articul.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                            // Both are set before setText, so the watcher treats
                                            // the change as programmatic and lastText stays in
                                            // step with the field.
                                            isSetText = true;
                                            lastText = result.get(i).number;
                                            Utils.hideKeyboard(getActivity());
                                            // Writes the chosen number into the field and puts the
                                            // cursor after its last character.
                                            search_articul.setText(result.get(i).number);
                                            search_articul.setSelection(result.get(i).number.length());
                                            search_articul.dismissDropDown();
                                            // Remembered for refresh; the article then opens as a
                                            // new search, which also adds it to history.
                                            second_search = result.get(i).brand;
                                            second_search_number = result.get(i).number;
                                            loadSecondStep(result.get(i).brand, result.get(i).number, 0, true, true);
                                        }
                                    });
                                }

                                @Override
                                public void onException(RequestException ex) {
                                    // A failed tip request is only logged; the drop-down keeps
                                    // whatever it showed before.
                                    Log.d(ex);
                                }
                            });
                        }
                    };
                    // 300 ms debounce: typing "abcd" quickly leaves only the request for "abcd",
                    // because each keystroke removes the previous runnable.
                    handlerSearch.postDelayed(runnableSearch, 300);
                }
            }
        });
        // Starts with an empty field and both lists hidden; it has to run after every view above
        // is assigned, since it touches each of them.
        clearSearch();
        // Brand and number from the arguments open an article at once; the assignments inside the
        // call also record them for refresh.
        if ( brand!=null && !brand.isEmpty() && number!=null && !number.isEmpty() ) {
            loadSecondStep( second_search = brand, second_search_number = number, 0, true, true );
        }
        String currentToken = FirebaseInstanceId.getInstance().getToken();
        // Logs only whether a Firebase token is available, not the token itself.
        Log.d("Refreshed token available: " + (currentToken != null));
        return rootView;
    }
    /**
     * Kept as fields so that onStop and the timeout can unregister the listener later.
     */
    private LocationListener locationListener;
    private LocationManager locationManager;
    /**
     * Raised by the first fix; the 30-second timeout checks it to decide whether to fall back to
     * the default city.
     */
    private boolean isLoadLocation;
    /**
     * Raised when the user is sent to the system location settings; onResume lowers it and runs
     * location() again.
     */
    private boolean isOpenSettings;
    /**
     * Fills the city label in one of three ways: a stored city name is shown; otherwise a stored
     * GPS flag shows the stored city; otherwise the device location is requested, asking for
     * permission first when neither fine nor coarse access is granted.
     */
    private void location() {
        Log.d("gps location", Utils.getSharedPreferences( getContext() ).getBoolean(Utils.STORAGE_FIELD_CITY_GPS, false));
        myCity = Utils.getSharedPreferences(getContext()).getString(Utils.STORAGE_FIELD_CITY, "");
        // A non-empty stored name ends the lookup; textCity writes it back and sets myCity.
        if (myCity.length()>0) {
            city.setText( textCity( myCity ) );
            return;
        } else {
            // With the GPS flag set, the stored city is read again, with the default name used
            // when the key is absent.
            if ( Utils.getSharedPreferences( getContext() ).getBoolean( Utils.STORAGE_FIELD_CITY_GPS, false ) ) {
                myCity = Utils.getSharedPreferences(getContext()).getString(Utils.STORAGE_FIELD_CITY, "Москва");
                city.setText(textCity(myCity));
                return;
            } else {
                // Placeholder text shown while the fix and the city lookups are pending.
                city.setText("Определение города по координатам...");
                locationManager = ( LocationManager ) getActivity().getSystemService( Context.LOCATION_SERVICE );
                // Handles only the first fix; the provider and status callbacks just log.
                locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged( Location location ) {
                        // Marks success before loadCity, so the pending timeout no longer falls
                        // back to the default city.
                        isLoadLocation = true;
                        loadCity( location );
                        // One listener serves both providers, so removing it after the first fix
                        // stops GPS and network updates alike.
                        locationManager.removeUpdates( this );
                        Log.d("location", location.toString());
                        return;
                    }

                    @Override
                    public void onStatusChanged( String provider, int status, Bundle extras ) {
                        Log.d("location onStatusChanged", provider, status);

                    }

                    @Override
                    public void onProviderEnabled( String provider ) {
                        Log.d("location onProviderEnabled", provider);

                    }

                    @Override
                    public void onProviderDisabled( String provider ) {
                        Log.d("location onProviderDisabled", provider);

                    }
                };

                // Permission is requested when both fine and coarse access are missing; request
                // code 123 comes back through onRequestPermissionsResult to mRequestObject.
                if (ActivityCompat.checkSelfPermission( getActivity(), Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission( getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
                    // mRequestObject keeps this pending request so that onRequestPermissionsResult
                    // can hand the result back to it.
                    mRequestObject = PermissionUtil.with( this ).request( Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION ).onAllGranted( new Func() {
                        @Override
                        protected void call() {
                            if (ActivityCompat.checkSelfPermission( getActivity(), Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission( getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
                            }

                            // Runs the provider check, which may show the settings dialog, before
                            // both providers are registered.
                            checkGPS( true );
                            // A minimum time of 10 ms and a minimum distance of 1 m, so the first
                            // fix from either provider reaches the listener.
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10, 1, locationListener);
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10, 1, locationListener);

                        }
                    } ).onAnyDenied( new Func() {
                        @Override
                        protected void call() {
                            // Any denied permission stores the default city instead of locating.
                            setDefaultCity();

                        }
                    } ).ask( 123 );
                } else {
                    // Permission already held: the same provider check and registration as the
                    // granted branch, plus a timeout.
                    checkGPS( true );
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10, 1, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10, 1, locationListener);
                    // fall back to the default city if no location arrives in time
                    handlerTimeoutGPS = new Handler();
                    handlerTimeoutGPS.removeCallbacksAndMessages(null);
                    // After 30000 ms (30 s) without a fix, updates are stopped and the default
                    // city is stored.
                    handlerTimeoutGPS.postDelayed( new Runnable() {
                        @Override
                        public void run() {
                            if ( !isLoadLocation ) {
                                locationManager.removeUpdates(locationListener);
                                setDefaultCity();
                            }
                        }
                    }, 30000 );
                }
            }
        }
    }

    /**
     * Forwards the result to the PermissionUtil request built in location(), which runs its
     * granted or denied callback; this relies on mRequestObject having been set there.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults ) {
        mRequestObject.onRequestPermissionsResult( requestCode, permissions, grantResults );
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
    }

    /**
     * Turns a fix into a city: the coordinates go to the postal-code API, and the reply decides
     * between a city lookup and a country-only label.
     */
    private void loadCity( Location location ) {
        // A null location does nothing, and the label keeps its placeholder text.
        if ( location != null ) {
            // Latitude and longitude are sent as the "lat" and "lng" parameters.
            Bundle params     = new Bundle();
            params.putDouble( "lat", location.getLatitude() );
            params.putDouble( "lng", location.getLongitude() );
            PostalCodeApi<String> postalCodeApi = new PostalCodeApi<>(getActivity());
            postalCodeApi.requestGet(params, new ICallBackTApi<String>() {
                @Override
                public void onComplete(String result) {
                    Log.d("currency", result);
                    // The reply is split on underscores into code, country and short name; for
                    // "A_B_C" these are "A", "B" and "C".
                    String code = result.split("\\_")[0];
                    String country = result.split("\\_")[1];
                    String shortName = result.split( "\\_" ) [2];
                    // For Russia the postal code is resolved to a city; for any other country the
                    // country name itself is stored as the city.
                    if (country.equals("Россия")) {
                        loadCityByPostalCode(code);
                    } else {
                        // IS_CITY is committed as false before textCity runs, so the label shows
                        // the country name without the "your city" prefix.
                        Utils.getSharedPreferencesEditor( getContext() ).putString( Utils.STORAGE_FIELD_CITY,       country ).commit();
                        Utils.getSharedPreferencesEditor( getContext() ).putBoolean( Utils.STORAGE_FIELD_IS_CITY, false        ).commit();
                        // This region is written first; the three checks below overwrite it for
                        // their countries, and any other country keeps it.
                        Utils.getSharedPreferencesEditor( getContext() ).putString( Utils.STORAGE_FIELD_REGION,
                                "{\"city\":\"\",\"region\":[\"\"],\"country\":\"398\",\"area\":{\"x1\":0,\"y1\":0,\"x2\":0,\"y2\":0}}" ).commit();
                        city.setText( textCity(country) );

                        if ( country.equals( "Украина" )) {
                            Utils.getSharedPreferencesEditor(getContext() ).putString( Utils.STORAGE_FIELD_REGION,
                                    "{\"city\":\"\",\"region\":[\"\"],\"country\":\"804\",\"area\":{\"x1\":0,\"y1\":0,\"x2\":0,\"y2\":0}}" ).commit();
                        }

                        if ( country.equals( "Беларусь" )) {
                            Utils.getSharedPreferencesEditor(getContext() ).putString( Utils.STORAGE_FIELD_REGION,
                                    "{\"city\":\"\",\"region\":[\"\"],\"country\":\"112\",\"area\":{\"x1\":0,\"y1\":0,\"x2\":0,\"y2\":0}}" ).commit();
                        }

                        if ( country.equals( "Казахстан" )) {
                            Utils.getSharedPreferencesEditor(getContext() ).putString( Utils.STORAGE_FIELD_REGION,
                                    "{\"city\":\"\",\"region\":[\"\"],\"country\":\"398\",\"area\":{\"x1\":0,\"y1\":0,\"x2\":0,\"y2\":0}}" ).commit();
                        }
                    }
                    // The short name goes to the countries API; both callbacks return without
                    // acting on the reply.
                    CountriesApi<String> countriesApi = new CountriesApi<>(getContext());
                    countriesApi.request(shortName, new ICallBackTApi<String>() {
                        @Override
                        public void onComplete(String result) {
                            return;
                        }

                        @Override
                        public void onException(RequestException ex) {
                            return;
                        }
                    });
                }
                @Override
                public void onException(RequestException ex) {
                    // A failed postal-code lookup stops location updates and stores the default
                    // city.
                    locationManager.removeUpdates( locationListener );
                    setDefaultCity();
                    Log.d(ex);
                }
            });
        }
    }

    /**
     * Looks up the city for a Russian postal code. On success the name, its region and the GPS
     * flag are stored, so later location() and onResume calls reuse the stored city instead of
     * locating again. On failure the default city is stored, without the GPS flag.
     */
    private void loadCityByPostalCode(String code) {
        CityApi<CityModel> cityApi = new CityApi<>(getActivity());
        Bundle params = new Bundle();
        params.putString("postalCode", code);
        cityApi.requestGetByPostCode(params, new ICallBackTApi<CityModel>() {
            @Override
            public void onComplete(CityModel city ) {
                // The outer class is named explicitly because the parameter city hides the city
                // field here.
                MainFragment.this.city.setText( textCity( city.cityName ) );
                Utils.getSharedPreferencesEditor( getContext() ).putBoolean( Utils.STORAGE_FIELD_CITY_GPS, true ).commit();
                Utils.getSharedPreferencesEditor( getContext() ).putString( Utils.STORAGE_FIELD_CITY, city.cityName ).commit();
                Utils.getSharedPreferencesEditor( getContext() ).putString( Utils.STORAGE_FIELD_REGION, city.region ).commit();
            }
            @Override
            public void onException(RequestException ex) {
                Log.e(ex);
                setDefaultCity();
            }
        });
    }

    /**
     * Empties the field, hides both lists with their swipe containers and clears the activity's
     * secondary flag; the text change goes through the watcher, which returns early when the field
     * was already empty.
     */
    public void clearSearch(){
        search_articul.setText("");
        first_step_recycler_view.setVisibility(View.GONE);
        mSwipeRefreshLayoutFirst.setVisibility(View.INVISIBLE);
        second_step_recycler_view.setVisibility(View.GONE);
        mSwipeRefreshLayoutSecond.setVisibility(View.INVISIBLE);
        ((MainActivity)getActivity()).secondary = false;
    }

    /**
     * Assigned in location() only on the branch where permission was already held, and null until
     * then, which onStop checks.
     */
    private Handler handlerTimeoutGPS;
    /**
     * Pending permission request from location(), read by onRequestPermissionsResult.
     */
    private PermissionUtil.PermissionRequestObject mRequestObject;
    private SearchTipsApi<ArrayList<TermModel>> searchTipsApi;
    /**
     * The most recently scheduled tip search, kept so the next keystroke can cancel it.
     */
    private Runnable runnableSearch;
    /**
     * Built with the fragment on the thread that constructs it; it serves both the debounce and
     * the cancel done by the isSetText path.
     */
    private Handler handlerSearch = new Handler();
    /**
     * Suggestion items for the drop-down, rebuilt from each tip reply.
     */
    private List<TermItem> termList;
    /**
     * Looks up the best enabled provider with an empty Criteria: network or GPS is accepted
     * silently, while null, passive or any other provider leads to the settings dialog.
     * isShowingDialog only decides whether that dialog is shown.
     */
    private void checkGPS( boolean isShowingDialog  ) {
        LocationManager locationManager = ( LocationManager ) mActivity.getSystemService( Context.LOCATION_SERVICE );
        Criteria        criteria        = new Criteria();
        // enabledOnly is true, so a null result means no provider is enabled.
        String          provider        = locationManager.getBestProvider( criteria, true );
        if ( provider == null ) {
            Log.d("gps provider = null");
            showAlertEnableGPS(isShowingDialog);
        }
        else if ( provider.equals( LocationManager.PASSIVE_PROVIDER ) ) {
            Log.d("gps provider = PASSIVE_PROVIDER");
            showAlertEnableGPS(isShowingDialog);
        }
        else if ( provider.equals( LocationManager.NETWORK_PROVIDER ) ) {
            // usable provider, nothing to do
        }
        else if ( provider.equals( LocationManager.GPS_PROVIDER ) ) {
            // usable provider, nothing to do
        }
        else {
            Log.d("gps provider = ?");
            showAlertEnableGPS(isShowingDialog);
        }
    }


    /**
     * Shows a non-cancelable dialog offering either the system location settings or manual city
     * selection; with isShowingDialog false it returns at once.
     */
    private void showAlertEnableGPS(boolean isShowingDialog) {
        if (!isShowingDialog) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder( getContext() );
        builder.setMessage("Для определения Вашего местоположения необходимо перейти в " +
                "Настройки и включить геолокацию");
        builder.setPositiveButton("Настройки",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Raised before leaving, so the next onResume runs location() again.
                        isOpenSettings = true;
                        mActivity.startActivity( new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS ) );
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                // Cancel opens the city picker with an empty name, so the city is chosen by hand.
                getBaseActivity().newFragment(CityFragment.newInstance(""), R.layout.fragment_city, true);
                dialog.dismiss();
            }
        });
        // The dialog cannot be dismissed by back or an outside tap, so one of the two buttons has
        // to be chosen.
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Stores the default city name, IS_CITY true and a fixed region; IS_CITY is committed before
     * textCity, so the label gets the "your city" prefix.
     */
    private void setDefaultCity() {
        Utils.getSharedPreferencesEditor( getActivity()).putString( Utils.STORAGE_FIELD_CITY, "Москва" ).commit();
        Utils.getSharedPreferencesEditor( getActivity()).putBoolean( Utils.STORAGE_FIELD_IS_CITY, true ).commit();
        city.setText( textCity(  "Москва" ) );
        Utils.getSharedPreferencesEditor( getActivity() ).putString( Utils.STORAGE_FIELD_REGION,
                "{\"city\":\"77_0_000_000_000_000\",\"region\":[\"77\",\"50\"],\"country\":\"643\",\"area\":{\"x1\":0,\"y1\":0,\"x2\":0,\"y2\":0}}" ).commit();
    }

    /**
     * Builds the label and, as a side effect, stores input as the city and sets myCity, so every
     * caller that shows a city also persists it.
     */
    protected CharSequence textCity( String input ) {
        Utils.getSharedPreferencesEditor( getContext() ).putString( Utils.STORAGE_FIELD_CITY, input ).commit();
        myCity = input;
        CharSequence prefix;
        // The flag defaults to true, so when it was never stored the prefix is shown.
        if ( Utils.getSharedPreferences(getContext()).getBoolean( Utils.STORAGE_FIELD_IS_CITY, true) ) {
            prefix = new SpannableString( "Ваш город: " );
        } else {
            prefix = new SpannableString( "" );
        }
        SpannableString spannableString = new SpannableString( input );
        StyleSpan boldSpan = new StyleSpan( Typeface.BOLD );
        // The bold span covers the whole name, from index 0 to its length.
        spannableString.setSpan( boldSpan, 0, input.length(), 0 );
        // With IS_CITY true and input X, the result is the prefix, one more space, then X in bold;
        // with it false, a space and the bold X.
        return TextUtils.concat( prefix, " ", spannableString );
    }


    /**
     * Adds the cart menu; updateMenu comes from the base fragment.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.cart, menu);
        updateMenu(menu);
    }

    /**
     * Re-runs the location lookup after a trip to settings; otherwise it refreshes a GPS-found
     * city label and makes the countries request, then marks the main screen in the side menu.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Drops focus and any drop-down still open from before the pause.
        search_articul.clearFocus();
        search_articul.dismissDropDown();
        // Returning from the location settings: the flag is lowered first, then location() runs
        // again with the new provider state.
        if ( isOpenSettings ) {
            isOpenSettings = false;
            location();
        } else {
            // A city found by GPS is re-read from preferences, with the default name used when the
            // key is absent.
            if ( Utils.getSharedPreferences( getContext() ).getBoolean( Utils.STORAGE_FIELD_CITY_GPS, false ) ) {
                myCity = Utils.getSharedPreferences( getContext() ).getString( Utils.STORAGE_FIELD_CITY, "Москва" );
                city.setText( textCity( myCity ) );
            }
            // Uses the stored "short_name", with "ru" when none is stored; both callbacks ignore
            // the reply.
            String shortName = Utils.getSharedPreferences( getContext() ).getString( "short_name", "ru" );
            CountriesApi<String> countriesApi = new CountriesApi<>( getContext() );
            countriesApi.request( shortName, new ICallBackTApi<String>() {
                @Override
                public void onComplete( String result ) {
                    return;
                }

                @Override
                public void onException( RequestException ex ) {
                    return;
                }
            } );
        }
        ((MainActivity) getActivity()).selectItemLeftMenu(R.id.main_screen_left_menu);
    }

    /**
     * Cancels the location timeout and location updates, so neither fires while the fragment is
     * stopped.
     */
    @Override
    public void onStop() {
        if ( handlerTimeoutGPS != null ) {
            handlerTimeoutGPS.removeCallbacksAndMessages( null );
        }
        // Both are non-null only after location() reached the branch that requests a fix.
        if ( locationManager != null && locationListener != null ) {
            locationManager.removeUpdates( locationListener );
        }
        super.onStop();
    }

    /**
     * Last submitted query, repeated by onRefresh for the first list.
     */
    private String first_search = "";
    /**
     * Brand and number of the article shown, set before each loadSecondStep call so that onRefresh
     * can reload it.
     */
    private String second_search = "";
    private String second_search_number = "";

    /**
     * Loads the article page for a brand and number with the given sort index. isProgress is false
     * on swipe refresh, where the refresh spinner stands in for the progress layout. isNewSearch
     * is false when the article shown is sorted or refreshed, which adds no history row.
     */
    private void loadSecondStep( final String brand, String number, int sort, boolean isProgress, final boolean isNewSearch) {
        // Swipe refresh passes false, so the spinner is not doubled by the progress layout.
        if (isProgress) {
            setProgressLayout(true);
        }
        Utils.hideKeyboard(getActivity());
        ArticleSearchApi<ArticleModel> articleSearchApi = new ArticleSearchApi<>(getContext());
        // The sort index is passed through; the reply replaces the second list's adapter, and
        // nothing changes on screen until it arrives.
        articleSearchApi.request( brand, number, sort, 0, 10, 0, 10, new ICallBackTApi<ArticleModel>() {
        @Override
        public void onComplete(final ArticleModel result) {
            // The progress layout is turned off on every reply, before the detach check.
            setProgressLayout(false);
            if (getActivity() == null) return;
            if (isNewSearch)
                HistoryFragment.addHistory(getContext(), result);
            // The adapter gets two click handlers: one opens the sort dialog for this article, the
            // other opens a cross reference.
            SecondStepSearchAdapter adapter = new SecondStepSearchAdapter(getBaseActivity(), result, new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    showSortDialog(result);
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's tag is the CrossModel; its brand and number are remembered for
                    // refresh, then loaded as a new search.
                    second_search = ((ArticleModel.CrossModel) v.getTag()).brand;
                    second_search_number = ((ArticleModel.CrossModel) v.getTag()).number;
                    loadSecondStep( ((ArticleModel.CrossModel) v.getTag()).brand, ((ArticleModel.CrossModel) v.getTag()).number, 0, true, true);
                }
            });
            // Each article gets a fresh adapter bound to its own ArticleModel.
            second_step_recycler_view.setAdapter(adapter);
            // Shows the article page and hides the first list, then marks the activity as
            // secondary.
            second_step_recycler_view.setVisibility(View.VISIBLE);
            mSwipeRefreshLayoutSecond.setVisibility(View.VISIBLE);
            first_step_recycler_view.setVisibility(View.GONE);
            mSwipeRefreshLayoutFirst.setVisibility(View.INVISIBLE);
            ((MainActivity) mActivity).secondary = true;
         }
        @Override
        public void onException(RequestException ex) {
            // A failed load keeps the current screen unchanged and only turns off the progress
            // layout.
            setProgressLayout(false);
            Log.e(ex);
         }
        });
    }

    /**
     * Offers the sort choices for the article shown; the chosen position becomes the sort index.
     */
    private void showSortDialog( final ArticleModel result ) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        // The entry at ArticleSearchApi.nowSort is pre-checked; a click reloads at once and closes
        // the dialog.
        alertDialog.setSingleChoiceItems(ArticleSearchApi.items, ArticleSearchApi.nowSort, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                second_search = result.brand;
                second_search_number = result.number;
                // isNewSearch false: re-sorting the same article adds no history row.
                loadSecondStep(result.brand, result.number, which, true, false);
                dialog.dismiss();
            }
        });

        // Cancel has no listener; it only closes the dialog.
        alertDialog.setNegativeButton("Отмена", null);
        alertDialog.setTitle("Сортировка");
        alertDialog.show();
    }
    /**
     * Sorts a query into number-like or word-like by counting digits, non-digits and Latin
     * letters; empty text returns true.
     */
    private boolean thisIsNumber(String search_text){
        int dig  = 0;
        int let  = 0;
        int lang = 0;
        for(int i = 0; i < search_text.length(); i++){
            char temp = search_text.charAt(i);
            // The char is widened to its int code, so the ranges below are character codes.
            int temoInt = Integer.valueOf(temp);
            // Codes 48 to 57 are the digits '0' to '9'.
            if(48 <= temoInt && temoInt <= 57){
                dig++;
            }
            else{
                let++;
                // Codes 65 to 90 and 97 to 122 are Latin 'A'-'Z' and 'a'-'z'; other non-digits,
                // spaces included, count only toward let.
                if(65 <= temoInt && temoInt <= 90 || 97 <= temoInt && temoInt <= 122){
                    lang++;
                }
            }
        }
        // Many non-digits with few digits read as words: "brake pad 3" gives let 10 and dig 1, so
        // false.
        if(let > 4 && dig < 4){
            return false;
        }
        // Latin letters only, with no digits, read as a word: "OIL" gives let 3, lang 3, dig 0, so
        // false; "ABC123" has dig 3, so it passes to true.
        if(let > 0){
            if(let == lang && dig == 0){
                return false;
            }
        }
        // Everything else counts as a number: "12345" gives dig 5, let 0, so true.
        return true;
    }
    /**
     * Repeats whichever view is showing: the first-list query, or the current article with sort 0.
     */
    @Override
    public void onRefresh() {
        if(mSwipeRefreshLayoutFirst.getVisibility() == View.VISIBLE) {
            search_articul.dismissDropDown();
            Utils.hideKeyboard(getActivity());
            // first_search is classified again, so the refresh uses the same API as the original
            // search.
            if(thisIsNumber(first_search)) {
                BrandsSearchApi<ArrayList<FirstStepModel>> brandsSearchApi = new BrandsSearchApi<>(getContext());
                brandsSearchApi.request(first_search, new ICallBackTApi<ArrayList<FirstStepModel>>() {
                    @Override
                    public void onComplete(ArrayList<FirstStepModel> result) {
                        if (getActivity() == null) return;
                        ((MainActivity) getActivity()).secondary = false;
                        first_step_recycler_view.setVisibility(View.VISIBLE);
                        mSwipeRefreshLayoutFirst.setVisibility(View.VISIBLE);
                        second_step_recycler_view.setVisibility(View.GONE);
                        mSwipeRefreshLayoutSecond.setVisibility(View.INVISIBLE);
                        first_step_recycler_view.scrollToPosition( 0 );
                        adapter.setFirstStepModels(result, true);
                        adapter.notifyDataSetChanged();
                        if(result.size() == 0){
                            Toast.makeText(getContext(), "Поиск не дал результатов", Toast.LENGTH_SHORT).show();
                            first_step_recycler_view.setVisibility(View.GONE);
                            mSwipeRefreshLayoutFirst.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onException(RequestException ex) {
                        Log.e(ex);
                        first_step_recycler_view.setVisibility(View.GONE);
                        mSwipeRefreshLayoutFirst.setVisibility(View.INVISIBLE);
                    }
                });
            }
            else{ //description search
                DescSearchApi<ArrayList<FirstStepModel>> descSearch = new DescSearchApi<>(getContext());
                descSearch.request(first_search, new ICallBackTApi<ArrayList<FirstStepModel>>() {
                    @Override
                    public void onComplete(ArrayList<FirstStepModel> result) {
                        if (getActivity() == null) return;
                        ((MainActivity) getActivity()).secondary = false;
                        first_step_recycler_view.setVisibility(View.VISIBLE);
                        mSwipeRefreshLayoutFirst.setVisibility(View.VISIBLE);
                        second_step_recycler_view.setVisibility(View.GONE);
                        mSwipeRefreshLayoutSecond.setVisibility(View.INVISIBLE);
                        adapter.setFirstStepModels(result, false);
                        adapter.notifyDataSetChanged();
                        if(result.size() == 0){
                            Toast.makeText(getContext(), "Поиск не дал результатов", Toast.LENGTH_SHORT).show();
                            first_step_recycler_view.setVisibility(View.GONE);
                            mSwipeRefreshLayoutFirst.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onException(RequestException ex) {
                        Log.e(ex);
                        first_step_recycler_view.setVisibility(View.GONE);
                        mSwipeRefreshLayoutFirst.setVisibility(View.INVISIBLE);
                    }
                });
            }
            // The spinner stops right after the request is sent, not when the reply arrives.
            mSwipeRefreshLayoutFirst.setRefreshing(false);
        }
        // The second list's refresh reloads the stored article.
        if(mSwipeRefreshLayoutSecond.getVisibility() == View.VISIBLE) {
            // Sort index 0, no progress layout, and no history row for the reload.
            loadSecondStep(second_search, second_search_number, 0, false, false);
            mSwipeRefreshLayoutSecond.setRefreshing(false);
        }
    }
}
