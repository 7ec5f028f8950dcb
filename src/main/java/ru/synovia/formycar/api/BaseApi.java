/*
 * Common transport for the API classes. Subclasses build a URL with authParams and pass it to a
 * baseRequest method, which checks connectivity and sends the request asynchronously through Ion.
 * Transport errors become RequestException in isException; otherwise parse reads the meta block.
 * If the server returned a clock offset, parse stores it in delta and asks the subclass to resend
 * through reloadRequest; else it passes the body to the subclass's parseThreade. delta and
 * countReload belong to the instance and are shared by every request made through it.
 */
package ru.synovia.formycar.api;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.NameValuePair;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.io.Serializable;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.synovia.formycar.BaseActivity;
import ru.synovia.formycar.model.MetaDataModel;
import ru.synovia.formycar.utils.Utils;

import trikita.log.Log;

public abstract class BaseApi<T extends Serializable> {

    /**
     * The system property formycar.server overrides the base URL. Without it, the choice between
     * the two built-in URLs depends on whether the fixed build label contains "test". Endpoint
     * paths are appended directly, so the value ends with a slash.
     */
    public static final String SERVER = System.getProperty("formycar.server", "myRelease".toLowerCase().contains("test") ? "https://test-app.example/" : "https://app.example/");

    protected Context mContext;

    /**
     * Seconds subtracted from the device clock in authParams, set by parseMetadata when the server
     * reports an offset.
     */
    private int delta = 0;
    /**
     * Counts delta-triggered reloads. It is only ever incremented, so the limit in parse covers
     * all requests made through this object.
     */
    private int countReload = 0;

    public BaseApi(Context context){
        mContext = context;
    }

    /**
     * No-op defaults that subclasses override with their own request entry points.
     */
    protected void requestGet(Bundle data, ICallBackTApi<T> callBackApi){};

    protected void requestPost(List<NameValuePair> data, ICallBackTApi<T> callBackApi){};

    protected void baseRequestGet(String url, final ICallBackTApi<T> callBackApi){
        // With no connection the callback is told at once, synchronously, and nothing is sent.
        if(!BaseActivity.checkInternet(mContext)) {
            callBackApi.onException(new RequestException("Отсутствует интернет"));
            return;
        }

        if("myRelease".toLowerCase().contains("test"))Log.d("url reques", url);
        Ion.with(mContext).load("GET", url).noCache().asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if(callBackApi == null) return;
                // Transport errors are reported first; only a response that came with no exception
                // reaches parse.
                if(isException(url, e, callBackApi) ){
                    return;
                }
                if(result != null){
                   // The HTTP status and body go to parse, where typeRequest is used only for
                   // debug logging.
                   parse(result.getHeaders().code(), url, callBackApi, result.getResult(), "GET");
                }else{
                    Log.e("Unknown error");
                    callBackApi.onException(new RequestException("Unknown error"));
                }
            }
        });
    }

    protected void baseRequestPost(String url, List<NameValuePair> data, final ICallBackTApi<T> callBackApi){
        baseRequestPost(url, data, null, callBackApi);
    }

    protected void baseRequestPost(String url, JsonObject jsonObject, final ICallBackTApi<T> callBackApi){
        baseRequestPost(url, null, jsonObject, callBackApi);
    }

    /**
     * Either body or both may be given: form pairs are sent as multipart parameters and the
     * JsonObject as the JSON body.
     */
    protected void baseRequestPost(String url, List<NameValuePair> data, JsonObject jsonObject, final ICallBackTApi<T> callBackApi){
        if(!BaseActivity.checkInternet(mContext)) {
            callBackApi.onException(new RequestException("Отсутствует интернет"));
            return;
        }

        if("myRelease".toLowerCase().contains("test")) Log.d("url reques", url);
        final Builders.Any.B r = Ion.with(mContext).load("POST", url);
        if(data != null) {
            for (int i = 0; i < data.size(); i++) {
                if("myRelease".toLowerCase().contains("test")) { Log.d("send data", data.get(i).getName(), data.get(i).getValue());}
                // A parameter name with leading or trailing whitespace, such as "token ", throws
                // IllegalArgumentException to the caller before the request is sent.
                if(data.get(i).getName().trim().length() != data.get(i).getName().length()) {
                    throw new IllegalArgumentException("Проверить параметр на содержание пробела - '" + data.get(i).getName() + "', url - " + url);
                }
                r.setMultipartParameter(data.get(i).getName(), data.get(i).getValue());
            }
        }
        if(jsonObject != null) {
            if("myRelease".toLowerCase().contains("test")) Log.d("send json", jsonObject.toString());
            r.setJsonObjectBody(jsonObject);
        }

        r.asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if(callBackApi == null) return;
                if(isException(url, e, callBackApi) ){
                    return;
                }

                if(result != null) {
                    parse(result.getHeaders().code(), url, callBackApi, result.getResult(), "POST");
                }else{
                    Log.e("Unknown error");
                    callBackApi.onException(new RequestException("Unknown error"));
                }
            }
        });
    }

    protected void baseRequestPut(String url, JsonObject data, final ICallBackTApi<T> callBackApi){
        if(!BaseActivity.checkInternet(mContext)) {
            callBackApi.onException(new RequestException("Отсутствует интернет"));
            return;
        }

        if("myRelease".toLowerCase().contains("test"))Log.d("url reques", url);
        final Builders.Any.B r = Ion.with(mContext).load("PUT", url);
        // A null body sends the PUT without one.
        if(data != null) r.setJsonObjectBody(data);

        r.asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if(callBackApi == null) return;
                if(isException(url, e, callBackApi) ){
                    return;
                }
                if(result != null) {
                    parse(result.getHeaders().code(), url, callBackApi, result.getResult(), "POST");
                }else{
                    Log.e("Unknown error");
                    callBackApi.onException(new RequestException("Unknown error"));
                }
            }
        });
    }

    protected void baseRequestDelete(String url, final ICallBackTApi<T> callBackApi){
        if(!BaseActivity.checkInternet(mContext)) {
            callBackApi.onException(new RequestException("Отсутствует интернет"));
            return;
        }

        if("myRelease".toLowerCase().contains("test"))Log.d("url reques", url);
        Ion.with(mContext).load("DELETE", url).noCache().asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                if(callBackApi == null) return;
                if(isException(url, e, callBackApi) ){
                    return;
                }
                if(result != null) {
                    parse(result.getHeaders().code(), url, callBackApi, result.getResult(), "GET");
                }else{
                    Log.e("Unknown error");
                    callBackApi.onException(new RequestException("Unknown error"));
                }
            }
        });
    }

    /**
     * Returns true when the callback has already been told of an error, so the caller must stop.
     * The class is compared exactly, so subclasses of UnknownHostException or TimeoutException
     * take the generic branch. The two flag pairs passed to RequestException tell an unknown host
     * apart from a timeout.
     */
    private boolean isException(String url, Exception e, ICallBackTApi<T> callBackApi) {
        if(e != null) {
            if (e.getClass() == UnknownHostException.class) {
                callBackApi.onException(new RequestException(e.getMessage(), true, false));
                return true;
            } else if (e.getClass() == TimeoutException.class) {
                callBackApi.onException(new RequestException(e.getMessage(), false, true));
                return true;
            } else if (e != null) {
                callBackApi.onException(new RequestException(e.getMessage()));
                return true;
            }
        }

        return false;
    }

    private void parse(final int code, final String url, final ICallBackTApi<T> callBackApi, String json, final String typeRequest){
        // A missing body becomes an empty string. JSON parsing of it then fails; parseMetadata
        // swallows that, and the parsers shown here report it through onException.
        if(json == null)json = "";

        if("myRelease".toLowerCase().contains("test")){
            Log.d("code", code);
            Log.d("json", json);
            Log.d("typeRequest", typeRequest);
        }

        MetaDataModel metaDataModel = parseMetadata(json);

        // A non-zero delta means the server rejected the timestamp; retry with the corrected one a few times
        if(metaDataModel.delta != 0){
            // countReload goes 1, 2, 3 on the first three offsets, each followed by a reload. The
            // fourth offset reports the delta error instead of resending.
            countReload ++;
            if(countReload > 3){
                callBackApi.onException(new RequestException("ошибка delta"));
                return;
            }
            // The reload is a fresh request whose authParams already uses the delta stored by
            // parseMetadata above.
            reloadRequest(callBackApi);
        } else {
            parseThreade(code, json, callBackApi);
        }

    }

    protected abstract void reloadRequest(ICallBackTApi<T> callBackApi);

    protected abstract void parseThreade(int code, String json, ICallBackTApi<T> callBackApi);

    class ParseRunnable implements Runnable {
        private final ICallBackTApi<T> callBackApi;
        String url;
        String json;
        private final String typeRequest;

        public ParseRunnable(String url, ICallBackTApi<T> callBackApi, String json, String typeRequest) {
            this.url = url;
            this.json = json;
            this.callBackApi = callBackApi;
            this.typeRequest = typeRequest;
        }

        @Override
        public void run() {

        }
    }


    /**
     * Parses in the device's default time zone. Text that does not match the pattern returns the
     * current time instead of failing.
     */
    protected Date stringToDate(String date){

        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
        } catch (ParseException e) {
            return new Date();
        }

    }
    /**
     * Returns null instead of throwing when the key is missing or not convertible.
     */
    protected String getString(JSONObject json, String name){
        try{
            return json.getString(name);
        }catch (JSONException e){
            return null;
        }
    }

    /**
     * Errors are swallowed: unreadable JSON or a missing meta object returns the model as filled
     * so far. A missing errorCode or message defaults to 0 or an empty string.
     */
    protected MetaDataModel parseMetadata(String json) {
        MetaDataModel metaModel = new MetaDataModel();

        try {
            JSONObject metaJSON = new JSONObject(json).getJSONObject("meta");
            metaModel.status = metaJSON.getInt("status");
            metaModel.errorCode = metaJSON.has("errorCode") ? metaJSON.getInt("errorCode") : 0;
            metaModel.message = metaJSON.has("message") ? metaJSON.getString("message") : "";

            // Server reports a clock offset when the request timestamp was rejected
            if(metaModel.status == 401 &&  metaModel.errorCode == 102){
                // Storing the offset here is what makes the next authParams call send a corrected
                // timestamp.
                metaModel.delta = metaJSON.has("delta") ? metaJSON.getInt("delta") : 0;
                delta = metaModel.delta;
            }

        } catch (JSONException e) {
        }

        return metaModel;
    }

    /**
     * The "result" of an answer with status 200. Any other status throws with the answer's "error"
     * code, such as "404_01", or else with the status.
     */
    protected JSONObject getResult(int code, String json) throws JSONException {
        JSONObject answer = new JSONObject(json);
        if (code != 200)
            throw new JSONException(answer.optString("error", "" + code));
        return answer.getJSONObject("result");
    }

    protected String authParams() {
        if("myRelease".toLowerCase().contains("test")) Log.d("delta", delta);
        // Seconds since the epoch, cut to int.
        final long timestampUTCApp = (int) (new Date().getTime() / 1000);
        // For example, a clock reading of 1000 s with delta 30 sends 970.
        final int timestampCorrect = (int)timestampUTCApp - delta;
        final int appversion = Build.VERSION.SDK_INT;

        // For SDK level 29 this gives "android_4mycar_29_1.4.5".
        final String appversionString = "android_4mycar_" + appversion + "_" + "1.4.5";
        // md5App is Utils.md5 of the corrected timestamp followed by a fixed string, so the hash
        // always matches the timestamp sent beside it.
        return "timestampUTCApp=" + timestampCorrect + "&md5App=" + Utils.md5(timestampCorrect + "API_SALT_PLACEHOLDER") + "&app_version=" + appversionString;
    }

    /**
     * Both getters read shared preferences and return an empty string when nothing is stored.
     */
    protected String getClientId(){
        return Utils.getSharedPreferences(mContext).getString(Utils.STORAGE_FIELD_USERID, "");
    }

    protected String getToken(){
        return Utils.getSharedPreferences(mContext).getString(Utils.STORAGE_FIELD_TOKEN, "");
    }
}
