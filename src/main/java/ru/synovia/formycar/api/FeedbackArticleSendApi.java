/*
 * Posts a feedback report about one part: request builds a JSON body with the user id, brand,
 * number and one screenshot encoded as Base64 JPEG, and parseThreade accepts only status 200.
 * Brand, number and image path are kept so reloadRequest can rebuild the whole body, encoding the
 * image again.
 */
package ru.synovia.formycar.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;

import ru.synovia.formycar.utils.Utils;

public class FeedbackArticleSendApi extends BaseApi<String> {

    /**
     * image holds the file path, not the encoded data.
     */
    private String brand, number, image;

    public FeedbackArticleSendApi(Context context) {
        super(context);
    }

    public void request(String brand, String number, String img, ICallBackTApi<String> callBack) {
        String url = SERVER + "feedback/article?" + authParams();
        String userId = Utils.getSharedPreferences(mContext).getString("userId", "");
        this.brand = brand;
        this.number = number;
        this.image = img;
        JsonObject jsonObject = new JsonObject();
        // The user id is required here: an empty or non-numeric stored value makes Integer.valueOf
        // throw NumberFormatException before any request is sent.
        jsonObject.addProperty("userId", Integer.valueOf(userId));
        jsonObject.addProperty("number", number);
        jsonObject.addProperty("brand", brand);
        JsonArray screenshots = new JsonArray();
        screenshots.add(new JsonPrimitive(imgToBase64(img)));
        // The array always holds one element at this point, so the key is always added.
        if(screenshots.size() > 0) jsonObject.add("screenshots", screenshots);
        baseRequestPost(url, jsonObject, callBack);
    }

    @Override
    protected void reloadRequest(ICallBackTApi<String> callBack) {
        request(brand, number, image, callBack);
    }

    @Override
    protected void parseThreade(int code, String result, ICallBackTApi<String> callBack) {
        // Success yields the code as text, "200"; a failure message joins code and body, e.g. "500
        // " followed by the body.
        if(code==200) callBack.onComplete("" + code);
        else callBack.onException(new RequestException("" + code + " " + result));
    }


    private String imgToBase64(String file) {
        return bitmapToBase64(BitmapFactory.decodeFile(file));
    }

    private String bitmapToBase64(Bitmap bmp) {
        ByteArrayOutputStream baos =new ByteArrayOutputStream();
        // JPEG quality 70; bmp must not be null, which happens when decodeFile cannot read the
        // path.
        bmp.compress(Bitmap.CompressFormat.JPEG,70,baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }
}
