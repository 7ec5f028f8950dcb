/*
 * Looks up cities either by name or by postal code. Each request method records its arguments and
 * sets isName, and both parseThreade and reloadRequest branch on that flag: the name search
 * expects a JSON array and yields a list of CityModel, the postal code search expects one object
 * and yields a single CityModel. Because the flag is shared instance state, a reply is parsed
 * according to whichever request method ran last.
 */
package ru.synovia.formycar.api;

import android.content.Context;
import android.os.Bundle;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.synovia.formycar.model.CityModel;

public class CityApi<T extends Serializable> extends BaseApi<T> {

    /**
     * Arguments of the last request, reused as they are by reloadRequest.
     */
    private Bundle mArgs;
    /**
     * True after requestGetByName, false after requestGetByPostCode; selects both the reply parser
     * and the retry path.
     */
    boolean isName = false;

    public CityApi(Context mContext) {
        super(mContext);
    }

    public void requestGetByName(Bundle args, ICallBackTApi<T> callBack) {
        mArgs = args;
        isName = true;

        // A null bundle or a missing "city" key is reported through onException and no request is
        // sent.
        if(args!=null && args.getString("city")!=null)
            baseRequestGet(SERVER + "filter/byCityName/" + URLEncoder.encode(args.getString("city")) + "?"
                    + authParams(), callBack);
        else callBack.onException(new RequestException("CityApi city is null"));

    }

    @Override
    protected void reloadRequest(ICallBackTApi<T> callBack) {
        if (isName)
            requestGetByName(mArgs, callBack);
        else requestGetByPostCode(mArgs, callBack);
    }

    public void requestGetByPostCode(Bundle args, ICallBackTApi<T> callBack) {
        mArgs = args;
        isName = false;

        // Same guard as the name search, on the "postalCode" key.
        if(args!=null && args.getString("postalCode")!=null)
            baseRequestGet(SERVER + "filter/byPostalCode/" + URLEncoder.encode(args.getString("postalCode")) + "?"
                    + authParams(), callBack);
        else callBack.onException(new RequestException("CityApi postalCode is null"));
    }

    @Override
    protected void parseThreade(int code, String result, ICallBackTApi<T> callBack) {
        if(isName) {
            try {
                List<CityModel> cityModels = new ArrayList<>();
                JSONArray cityArray = new JSONArray(result);
                for(int i=0;i<cityArray.length();i++) {
                    JSONObject city = cityArray.getJSONObject(i).getJSONObject("city");
                    CityModel cityModel = new CityModel();
                    cityModel.code = city.getString("code");
                    cityModel.cityName = city.getString("cityName");
                    // When "regionType" is present it is appended after a space, e.g. regionName
                    // "Tver" with regionType "obl" gives "Tver obl".
                    if(city.has("regionType")) cityModel.regionName = city.getString("regionName") + " " + city.getString("regionType");
                    else cityModel.regionName = city.getString("regionName");
                    // The whole "filter" object is kept as its JSON text in region.
                    cityModel.region = cityArray.getJSONObject(i).getJSONObject("filter").toString();
                    cityModel.visibleName = cityModel.cityName;
                    // cities with the same name are told apart by their region
                    for (CityModel cm : cityModels) {
                        // Earlier entries with the same name are relabeled too, so two cities
                        // named "Kirov" in different regions both get "Kirov" plus their own
                        // region name; a name seen once keeps just the city name.
                        if (cm.cityName.equals(cityModel.cityName)) {
                            cm.visibleName = cm.cityName + " " + cm.regionName;
                            cityModel.visibleName = cityModel.cityName + " " + cityModel.regionName;
                        }
                    }
                    cityModels.add(cityModel);
                }
                callBack.onComplete((T) cityModels);
            } catch (JSONException e) {
                callBack.onException(new RequestException(e.getMessage()));
            }
        }
        else {
            try {
                // This branch needs a single object holding "city" and "filter"; visibleName is
                // not set here.
                JSONObject jo = new JSONObject(result);
                JSONObject city = jo.getJSONObject("city");
                CityModel cityModel = new CityModel();
                cityModel.code = city.getString("code");
                cityModel.cityName = city.getString("cityName");
                if(city.has("regionType")) cityModel.regionName = city.getString("regionName") + " " + city.getString("regionType");
                else cityModel.regionName = city.getString("regionName");
                cityModel.region = jo.getJSONObject("filter").toString();
                callBack.onComplete((T) cityModel);
            } catch (JSONException e) {
                callBack.onException(new RequestException(e.getMessage()));
            }
        }

    }
}
