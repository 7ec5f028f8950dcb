/*
 * Fetches search suggestions for a typed term from a separate tips service and returns them as a
 * list of TermModel. The base URL comes from the system property formycar.tips, with a built-in
 * default. The term is URL-encoded into the query along with fixed flags. The reply must be a JSON
 * array. The field helpers substitute "" or 0 for missing values, so only a non-array reply or a
 * non-object entry fails.
 */
package ru.synovia.formycar.api;

import android.content.Context;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.synovia.formycar.model.TermModel;

public class SearchTipsApi<T extends Serializable> extends BaseApi<T> {
    public SearchTipsApi(Context context) {
        super(context);
    }
    public void request(String term, ICallBackTApi<T> callback){
        // URLEncoder.encode without a charset uses the platform default encoding and turns spaces
        // into "+".
        String url = System.getProperty("formycar.tips", "https://admin.tips-host.example/") + "ajax/modules/search/get.search.tips.php?term=" + URLEncoder.encode(term) + "&is4mycar=1&locale=ru_RU";
        baseRequestGet(url, callback);
    }

    /**
     * Returns "" when the field is absent, so one missing field does not drop the whole entry.
     */
    protected String safeGetString(JSONObject jsonObject, String fieldName) {
        try {
            return jsonObject.getString(fieldName);
        } catch (JSONException e) {
            return "";
        }
    }
    /**
     * Returns 0 when the field is absent or cannot be converted to an int; for example,
     * "count":"abc" gives 0.
     */
    protected int safeGetInt(JSONObject jsonObject, String fieldName) {
        try {
            return jsonObject.getInt(fieldName);
        } catch (JSONException e) {
            return 0;
        }
    }
    /**
     * True only when the field exists and is not JSON null.
     */
    protected boolean isFieldExists(JSONObject jsonObject, String fieldName) {
        return jsonObject.isNull(fieldName) ? false : true;
    }

    @Override
    protected void parseThreade(int code, String response, ICallBackTApi<T> callback) {
        try {
            List<TermModel> termModels = new ArrayList<>();
            JSONArray terms = new JSONArray(response);
            for (int i = 0; i < terms.length(); i++){
                TermModel termModel = new TermModel();
                termModel.brand = safeGetString(terms.getJSONObject(i), "brand");
                termModel.number = safeGetString(terms.getJSONObject(i), "number");
                termModel.url = safeGetString(terms.getJSONObject(i), "url");
                termModel.count = safeGetInt(terms.getJSONObject(i), "count");
                termModel.add_cart_count = safeGetInt(terms.getJSONObject(i), "add_cart_count");
                termModel.rating = safeGetInt(terms.getJSONObject(i), "rating");
                termModel.descr= safeGetString(terms.getJSONObject(i), "descr");
                termModels.add(termModel);
            }
            // The ArrayList is cast to T, so callers need a T that an ArrayList satisfies.
            callback.onComplete((T)termModels);
        } catch (JSONException e) {
            callback.onException(new RequestException(e.getMessage()));
        }
    }

    @Override
    protected void reloadRequest(ICallBackTApi<T> callback) {

    }
}
