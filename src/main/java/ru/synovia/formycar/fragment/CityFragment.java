/*
 * Lets the user choose a city or a whole country, saves the choice to shared preferences and then
 * goes back to the previous screen. onCreateView builds three ways to choose: a search field that
 * queries CityApi once more than two characters are typed and shows the results in a drop-down, a
 * fixed list of cities in a RecyclerView, and five country tabs. Every path goes through textCity,
 * which stores the name and the city-or-country flag and returns the label for txt_city, and each
 * path then stores a region string. At start the stored name is compared with the tab labels, so a
 * saved country tab is selected again without leaving the screen.
 */
package ru.synovia.formycar.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.synovia.formycar.R;
import ru.synovia.formycar.adapter.CityAdapter;
import ru.synovia.formycar.api.CityApi;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.model.CityModel;
import ru.synovia.formycar.utils.Utils;

import trikita.log.Log;

/**
 * The view fields are found in onCreateView, and both the listeners built there and the
 * onClickListener field read them, so they must be assigned before any tab click, real or
 * simulated.
 */
public class CityFragment extends BaseFragment {

    private TextView txt_city;
    private String city;
    /**
     * The same key names the fragment argument written by newInstance and the search text placed
     * in the bundle sent to CityApi.
     */
    private static final String CITY = "city";
    private RecyclerView recyclerView;
    private CityApi<ArrayList<CityModel>> cityApi;
    private AutoCompleteTextView searchCity;
    /**
     * A one-shot switch: picking from the drop-down sets it false, and the next search response
     * sets it back to true and is dropped instead of opening the list again.
     */
    private boolean showDropDown = true;

    private TextView text_country, country_1, country_2, country_3, country_4, country_5;
    /**
     * Raised only while onCreateView simulates a tab click to restore a saved country; the country
     * cases then skip backFragmet, and the listener lowers it after every click.
     */
    private boolean isProgrammClickCountry = false;

    /**
     * The name, which may be null, travels in the arguments bundle, so onCreate reads it again
     * even when the system recreates the fragment.
     */
    public static CityFragment newInstance(String city) {
        CityFragment cityFragment = new CityFragment();
        Bundle args = new Bundle();
        args.putString(CITY, city);
        cityFragment.setArguments(args);
        return cityFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments, city stays null.
        if (getArguments() != null) {
            this.city = getArguments().getString(CITY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setTitle("Выбор города");
        // When isNoRotated() is true, the existing rootView is returned as is, so none of the
        // setup below runs again, including the tab selection driven by preferences.
        if (isNoRotated())
            return rootView;
        rootView = inflater.inflate(R.layout.fragment_city, container, false);

        cityApi = new CityApi<>(getContext());

        searchCity = rootView.findViewById(R.id.search_city);
        rootView.findViewById(R.id.cleare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text fires afterTextChanged with length 0, which hides this clear
                // button again and sends no request.
                searchCity.setText("");
                searchCity.dismissDropDown();
                searchCity.requestFocus();
                Utils.showKeyboard(getContext());
            }
        });


        searchCity.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                if (s.toString().length() != 0) {
                    rootView.findViewById(R.id.cleare).setVisibility(View.VISIBLE);
                } else {
                    rootView.findViewById(R.id.cleare).setVisibility(View.GONE);
                }
                // Requests start at three characters: "Ка" sends nothing, "Каз" sends a query, and
                // every later edit that leaves three or more characters sends another.
                if (s.toString().length() > 2) {
                    Bundle bundle = new Bundle();
                    bundle.putString(CITY, s.toString());
                    cityApi.requestGetByName(bundle, new ICallBackTApi<ArrayList<CityModel>>() {
                        @Override
                        public void onComplete(ArrayList<CityModel> result) {
                            // Choosing an item makes AutoCompleteTextView write it into the field,
                            // which fires this watcher and a new request; that response finds the
                            // flag false, resets it and returns, so the drop-down does not open
                            // again.
                            if (!showDropDown) {
                                showDropDown = true;
                                return;
                            }
                            Log.d("onComplete", result);
                            // Only visibleName goes into the drop-down, while the full models stay
                            // in result for the lookup on click.
                            ArrayList<String> listCity = new ArrayList<>();
                            for (CityModel cityModel : result) {
                                listCity.add(cityModel.visibleName);
                            }

                            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, listCity);
                            searchCity.setAdapter(adapter);
                            searchCity.showDropDown();

                            // The item listener is replaced on every response, so it always closes
                            // over the result and listCity that built the adapter now set.
                            searchCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // A pick from search always stores short_name "ru", the same
                                    // value the first tab stores.
                                    Utils.getSharedPreferencesEditor(getContext()).putString("short_name", "ru").commit();
                                    showDropDown = false;
                                    Utils.hideKeyboard(getActivity());
                                    // position counts in the list as the typed text filtered it, so
                                    // the picked name is looked up in listCity, which follows the
                                    // order of result, the response that built this adapter.
                                    CityModel picked = result.get(listCity.indexOf(parent.getItemAtPosition(position)));
                                    // Besides returning the label, textCity commits cityName with
                                    // the city flag true to preferences.
                                    txt_city.setText(textCity(picked.cityName, true));
                                    Utils.getSharedPreferencesEditor(getContext()).putString(Utils.STORAGE_FIELD_REGION, picked.region).commit();
                                    // Navigation comes only after the name and region are
                                    // committed, and commit writes them synchronously.
                                    getBaseActivity().backFragmet();
                                }
                            });
                        }

                        @Override
                        public void onException(RequestException e) {
                            Log.d(e);
                        }
                    });
                }
            }
        });

        txt_city = rootView.findViewById(R.id.txt_city);
        // This runs before recyclerView is assigned, so textCity skips its adapter refresh here;
        // it also rewrites STORAGE_FIELD_CITY with the argument city and keeps the saved city
        // flag, which defaults to true when none is stored.
        txt_city.setText(textCity(city, Utils.getSharedPreferences(getContext()).getBoolean(Utils.STORAGE_FIELD_IS_CITY, true)));


        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);


        // The list shown under the first tab; each second argument is a JSON-shaped string stored
        // verbatim as the region. Москва and Санкт-Петербург carry two entries in their region
        // array, the others one.
        List<City> cityList = new ArrayList<>();
        cityList.add(new City("Москва", "{\"city\":\"77_0_000_000_000_000\",\"region\":[\"77\",\"50\"],\"country\":\"643\",\"area\":{\"x1\":0,\"y1\":0,\"x2\":0,\"y2\":0}}"));
        cityList.add(new City("Санкт-Петербург", "{\"city\":\"78_0_000_000_000_000\",\"region\":[\"78\",\"47\"],\"country\":\"643\",\"area\":{\"x1\":0,\"y1\":0,\"x2\":0,\"y2\":0}}"));

        cityList.add(new City("Владивосток", "{\"city\":\"25_0_000_001_000_000\",\"region\":[\"25\"],\"country\":\"643\",\"area\":{\"x1\":0,\"y1\":0,\"x2\":0,\"y2\":0}}"));
        cityList.add(new City("Казань", "{\"city\":\"16_0_000_001_000_000\",\"region\":[\"16\"],\"country\":\"643\",\"area\":{\"x1\":0,\"y1\":0,\"x2\":0,\"y2\":0}}"));
        cityList.add(new City("Краснодар", "{\"city\":\"23_0_000_001_000_000\",\"region\":[\"23\"],\"country\":\"643\",\"area\":{\"x1\":0,\"y1\":0,\"x2\":0,\"y2\":0}}"));
        cityList.add(new City("Красноярск", "{\"city\":\"24_0_000_001_000_000\",\"region\":[\"24\"],\"country\":\"643\",\"area\":{\"x1\":0,\"y1\":0,\"x2\":0,\"y2\":0}}"));
        cityList.add(new City("Нижний Новгород", "{\"city\":\"52_0_000_001_000_000\",\"region\":[\"52\"],\"country\":\"643\",\"area\":{\"x1\":0,\"y1\":0,\"x2\":0,\"y2\":0}}"));
        cityList.add(new City("Омск", "{\"city\":\"55_0_000_001_000_000\",\"region\":[\"55\"],\"country\":\"643\",\"area\":{\"x1\":0,\"y1\":0,\"x2\":0,\"y2\":0}}"));
        cityList.add(new City("Пермь", "{\"city\":\"59_0_000_001_000_000\",\"region\":[\"59\"],\"country\":\"643\",\"area\":{\"x1\":0,\"y1\":0,\"x2\":0,\"y2\":0}}"));
        cityList.add(new City("Ростов-на-Дону", "{\"city\":\"61_0_000_001_000_000\",\"region\":[\"61\"],\"country\":\"643\",\"area\":{\"x1\":0,\"y1\":0,\"x2\":0,\"y2\":0}}"));
        cityList.add(new City("Самара", "{\"city\":\"63_0_000_001_000_000\",\"region\":[\"63\"],\"country\":\"643\",\"area\":{\"x1\":0,\"y1\":0,\"x2\":0,\"y2\":0}}"));
        cityList.add(new City("Саратов", "{\"city\":\"64_0_000_001_000_000\",\"region\":[\"64\"],\"country\":\"643\",\"area\":{\"x1\":0,\"y1\":0,\"x2\":0,\"y2\":0}}"));
        cityList.add(new City("Уфа", "{\"city\":\"02_0_000_001_000_000\",\"region\":[\"02\"],\"country\":\"643\",\"area\":{\"x1\":0,\"y1\":0,\"x2\":0,\"y2\":0}}"));

        // The listener expects each item view's tag to hold its City; a tag of any other type
        // would throw ClassCastException at the cast.
        CityAdapter mAdapter = new CityAdapter(cityList, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // каждый раз при нажатии на элемент списка будет выполняться этот метод.
                City city = (City) v.getTag();
                Log.d("region", city.name, city.region);

                // textCity also commits this name with the city flag true and calls
                // notifyDataSetChanged on this list's adapter.
                txt_city.setText(textCity(city.name, true));

                Utils.getSharedPreferencesEditor(getContext()).putString(Utils.STORAGE_FIELD_REGION, city.region).commit();

                getBaseActivity().backFragmet();
            }
        });
        recyclerView.setAdapter(mAdapter);


        text_country = rootView.findViewById(R.id.text_country);
        country_1 = rootView.findViewById(R.id.country_1);
        country_2 = rootView.findViewById(R.id.country_2);
        country_3 = rootView.findViewById(R.id.country_3);
        country_4 = rootView.findViewById(R.id.country_4);
        country_5 = rootView.findViewById(R.id.country_5);

        // Listeners are set before the callOnClick calls below, since callOnClick runs nothing on
        // a view without a listener.
        country_1.setOnClickListener(onClickListener);
        country_2.setOnClickListener(onClickListener);
        country_3.setOnClickListener(onClickListener);
        country_4.setOnClickListener(onClickListener);
        country_5.setOnClickListener(onClickListener);

        // textCity above has already stored the argument city, so this compares that name with
        // each tab's label; for example, a name equal to country_3's text selects that tab, hides
        // the list and stays on this screen because the flag is raised.
        if (country_2.getText().toString().equals(Utils.getSharedPreferences(getContext())
                .getString(Utils.STORAGE_FIELD_CITY, ""))) {

            isProgrammClickCountry = true;
            country_2.callOnClick();

        } else if (country_3.getText().toString().equals(Utils.getSharedPreferences(getContext())
                .getString(Utils.STORAGE_FIELD_CITY, ""))) {

            isProgrammClickCountry = true;
            country_3.callOnClick();

        } else if (country_4.getText().toString().equals(Utils.getSharedPreferences(getContext())
                .getString(Utils.STORAGE_FIELD_CITY, ""))) {

            isProgrammClickCountry = true;
            country_4.callOnClick();

        } else if (country_5.getText().toString().equals(Utils.getSharedPreferences(getContext())
                .getString(Utils.STORAGE_FIELD_CITY, ""))) {

            isProgrammClickCountry = true;
            country_5.callOnClick();

        } else if (Utils.getSharedPreferences(getContext())
                .getBoolean(Utils.STORAGE_FIELD_IS_CITY, true)) {
            // No tab matched: if the city flag is true or unset, the first tab is clicked to show
            // the list, and since that case never navigates it needs no flag. With the flag false
            // and no match, no tab is selected.
            country_1.callOnClick();
        }

        return rootView;
    }

    /**
     * Pairs a display name with its region string; as a non-static inner class each instance also
     * holds a reference to the fragment.
     */
    public class City {
        public String name;
        public String region;

        City(String name, String region) {
            this.name = name;
            this.region = region;
        }
    }

    /**
     * All five tabs go back to no background and text #212121, then the given tab gets
     * ic_arrow_nine and white text.
     */
    private void selectedCountry(TextView tab) {
        country_1.setBackground(null);
        country_2.setBackground(null);
        country_3.setBackground(null);
        country_4.setBackground(null);
        country_5.setBackground(null);

        country_1.setTextColor(Color.parseColor("#212121"));
        country_2.setTextColor(Color.parseColor("#212121"));
        country_3.setTextColor(Color.parseColor("#212121"));
        country_4.setTextColor(Color.parseColor("#212121"));
        country_5.setTextColor(Color.parseColor("#212121"));

        int padding_32dp = Utils.dptopx(getContext(), 32);
        int padding_16dp = Utils.dptopx(getContext(), 16);
        tab.setBackgroundResource(R.drawable.ic_arrow_nine);
        tab.setTextColor(Color.parseColor("#ffffff"));
        // Padding is set after the backgrounds change, so every tab ends with 32dp on the left and
        // 16dp on the right whichever background it has.
        country_1.setPadding(padding_32dp, 0, padding_16dp, 0);
        country_2.setPadding(padding_32dp, 0, padding_16dp, 0);
        country_3.setPadding(padding_32dp, 0, padding_16dp, 0);
        country_4.setPadding(padding_32dp, 0, padding_16dp, 0);
        country_5.setPadding(padding_32dp, 0, padding_16dp, 0);
    }

    /**
     * Besides building the label, this commits city, isCity and STORAGE_FIELD_CITY_GPS true to
     * preferences, and it refreshes the list adapter once recyclerView exists. Example: ("Казань",
     * true) gives "Ваш город: ", a space, then "Казань" in bold; with isCity false the prefix is
     * "Ваша страна: ".
     */
    protected CharSequence textCity(String city, boolean isCity) {
        if (recyclerView != null)
            recyclerView.getAdapter().notifyDataSetChanged();
        Utils.getSharedPreferencesEditor(getContext()).putString(Utils.STORAGE_FIELD_CITY, city).commit();
        Utils.getSharedPreferencesEditor(getContext()).putBoolean(Utils.STORAGE_FIELD_IS_CITY, isCity).commit();
        Utils.getSharedPreferencesEditor(getContext()).putBoolean(Utils.STORAGE_FIELD_CITY_GPS, true).commit();
        CharSequence prefix;
        if (isCity) {
            prefix = new SpannableString("Ваш город: ");
        } else prefix = new SpannableString("Ваша страна: ");
        SpannableString boldCity = new SpannableString(city);
        // city must be non-null, since the bold span runs from 0 to city.length() and covers the
        // whole name.
        boldCity.setSpan(new StyleSpan(Typeface.BOLD), 0, city.length(), 0);
        return TextUtils.concat(prefix, " ", boldCity);
    }

    /**
     * Created as a field initialiser, so it exists before onCreateView attaches it to the tabs.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView tab = (TextView) view;
            selectedCountry(tab);

            switch (view.getId()) {
                // The first tab shows the city list and hides the country message; it stores only
                // short_name "ru", leaving the name, region and screen unchanged until a city is
                // picked.
                case R.id.country_1:
                    recyclerView.setVisibility(View.VISIBLE);
                    text_country.setVisibility(View.GONE);

                    Utils.getSharedPreferencesEditor(getContext()).putString("short_name", "ru").commit();
                    break;
                // Each remaining tab chooses a whole country: it hides the list, shows a message
                // with the tab's label, stores that label as the name with the city flag false,
                // stores a fixed region string whose city and region are empty, and stores a
                // short_name, then goes back unless the click was simulated.
                case R.id.country_2:
                    recyclerView.setVisibility(View.GONE);
                    text_country.setVisibility(View.VISIBLE);
                    txt_city.setText(textCity(country_2.getText().toString(), false));
                    text_country.setText("Выбрана вся страна \"" + country_2.getText().toString() + "\". К сожалению, нельзя выбрать конкретный город.");
                    Utils.getSharedPreferencesEditor(getContext()).putString(Utils.STORAGE_FIELD_REGION, "{\"city\":\"\",\"region\":[\"\"],\"country\":\"804\",\"area\":{\"x1\":0,\"y1\":0,\"x2\":0,\"y2\":0}}").commit();
                    Utils.getSharedPreferencesEditor(getContext()).putString("short_name", "ua").commit();
                    if (!isProgrammClickCountry)
                        getBaseActivity().backFragmet();
                    break;
                case R.id.country_3:
                    recyclerView.setVisibility(View.GONE);
                    text_country.setVisibility(View.VISIBLE);
                    txt_city.setText(textCity(country_3.getText().toString(), false));
                    text_country.setText("Выбрана вся страна \"" + country_3.getText().toString() + "\". К сожалению, нельзя выбрать конкретный город.");
                    Utils.getSharedPreferencesEditor(getContext()).putString(Utils.STORAGE_FIELD_REGION, "{\"city\":\"\",\"region\":[\"\"],\"country\":\"112\",\"area\":{\"x1\":0,\"y1\":0,\"x2\":0,\"y2\":0}}").commit();
                    Utils.getSharedPreferencesEditor(getContext()).putString("short_name", "by").commit();
                    if (!isProgrammClickCountry)
                        getBaseActivity().backFragmet();
                    break;
                case R.id.country_4:
                    recyclerView.setVisibility(View.GONE);
                    text_country.setVisibility(View.VISIBLE);
                    txt_city.setText(textCity(country_4.getText().toString(), false));
                    text_country.setText("Выбрана вся страна \"" + country_4.getText().toString() + "\". К сожалению, нельзя выбрать конкретный город.");
                    Utils.getSharedPreferencesEditor(getContext()).putString(Utils.STORAGE_FIELD_REGION, "{\"city\":\"\",\"region\":[\"\"],\"country\":\"398\",\"area\":{\"x1\":0,\"y1\":0,\"x2\":0,\"y2\":0}}").commit();
                    Utils.getSharedPreferencesEditor(getContext()).putString("short_name", "kz").commit();
                    if (!isProgrammClickCountry)
                        getBaseActivity().backFragmet();
                    break;
                case R.id.country_5:
                    recyclerView.setVisibility(View.GONE);
                    text_country.setVisibility(View.VISIBLE);
                    txt_city.setText(textCity(country_5.getText().toString(), false));
                    text_country.setText("Выбрана вся страна \"" + country_5.getText().toString() + "\". К сожалению, нельзя выбрать конкретный город.");
                    Utils.getSharedPreferencesEditor(getContext()).putString(Utils.STORAGE_FIELD_REGION, "{\"city\":\"\",\"region\":[\"\"],\"country\":\"51\",\"area\":{\"x1\":0,\"y1\":0,\"x2\":0,\"y2\":0}}").commit();
                    Utils.getSharedPreferencesEditor(getContext()).putString("short_name", "am").commit();
                    if (!isProgrammClickCountry)
                        getBaseActivity().backFragmet();
                    break;
            }
            // Lowered after every click, so only the one simulated click in onCreateView skips
            // navigation.
            isProgrammClickCountry = false;
        }
    };
}
