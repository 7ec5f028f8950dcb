/*
 * Sends a feedback message as a JSON body with a PUT: request assembles the text, the optional
 * user id and email, an app version string and optional screenshots encoded as Base64 JPEG.
 * parseThreade treats an empty reply body as success, and reloadRequest does nothing.
 */
package ru.synovia.formycar.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.List;

import ru.synovia.formycar.utils.Utils;

public class FeedbackApi<T extends Serializable> extends BaseApi<T> {

    public FeedbackApi(Context mContext) {
        super(mContext);
    }
    public void request(final String text, final String email, final List<String> screenshots, ICallBackTApi callBack) {
        String url = SERVER + "feedback?" + authParams();
        // A non-empty stored user id must be an integer; Integer.valueOf throws
        // NumberFormatException otherwise, before anything is sent.
        String userId = Utils.getSharedPreferences(mContext).getString("userId", "");
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("text", text);
        if(!userId.isEmpty()) {
            jsonObject.addProperty("userId", Integer.valueOf(userId));
        }
        // email must not be null; an empty string leaves the key out.
        if(!email.isEmpty()) {
            jsonObject.addProperty("email", email);
        }
        // The SDK level sits between the fixed prefix and suffix, e.g. level 30 gives
        // "...-android-30-1.4.5".
        jsonObject.addProperty("appVersion", "4mycar-android-" + Build.VERSION.SDK_INT + "-1.4.5");
        JsonArray image = new JsonArray();
        // Each file is decoded and compressed on the calling thread; screenshots must not be null,
        // and an empty list leaves out the "screenshots" key.
        for(String s : screenshots) image.add(new JsonPrimitive(imgToBase64(s)));
        if(image.size() > 0) jsonObject.add("screenshots", image);
        baseRequestPut(url, jsonObject, callBack);
    }


    @Override
    protected void reloadRequest(ICallBackTApi<T> callBack) {

    }

    @Override
    protected void parseThreade(int code, String result, ICallBackTApi<T> callBack) {
        // Only an empty body counts as success, delivered as an empty string; any other body,
        // whatever the status code, becomes the exception message.
        if(result.isEmpty()) {
            callBack.onComplete((T) "");
        } else {
            callBack.onException(new RequestException(result));
        }
    }

    private String imgToBase64(String file) {
        // The path must point to an image BitmapFactory can decode: decodeFile returns null
        // otherwise, and compress then throws. JPEG quality here is 50.
        Bitmap bm = BitmapFactory.decodeFile(file);
        ByteArrayOutputStream baos =new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG,50,baos);
        // Base64.DEFAULT wraps the output with line breaks.
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }



}
