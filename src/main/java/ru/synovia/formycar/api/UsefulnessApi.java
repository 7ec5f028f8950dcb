/*
 * Posts a usefulness rating from the stored user to another user for one reseller and treats an
 * empty reply body as success. The three request arguments are kept in fields so reloadRequest can
 * repeat the same call.
 */
package ru.synovia.formycar.api;

import android.content.Context;

import com.google.gson.JsonObject;

import java.io.Serializable;

import ru.synovia.formycar.utils.Utils;

//Оценить пользу полученной информации
public class UsefulnessApi <T extends Serializable> extends BaseApi<T> {

	private int mResellerId, mToUserId, mUsefulness;

	public UsefulnessApi(Context context) {
        super(context);
	}

    public void request(int resellerId, int toUserId, int usefulness, ICallBackTApi<T> callBack){
        mResellerId = resellerId;
        mToUserId = toUserId;
        mUsefulness = usefulness;

        String url = SERVER + "market/"+resellerId+"/usefulness?" + authParams();
        String fromUserId = Utils.getSharedPreferences(mContext).getString("userId", "");
        JsonObject json = new JsonObject();
        // The sender id comes from shared preferences under "userId" and must be a numeric string;
        // Integer.valueOf throws NumberFormatException otherwise, including when the key is
        // absent.
        json.addProperty("fromUserId",Integer.valueOf(fromUserId));
        json.addProperty("toUserId",toUserId);
        json.addProperty("usefulness",usefulness);
        baseRequestPost(url, json, callBack);
    }

    @Override
    protected void parseThreade(final int statusCode, String input, final ICallBackTApi<T> callBack) {
        // statusCode is not checked: any non-empty body is reported as an error whose message is
        // the body itself.
        if (input.isEmpty()) {
            callBack.onComplete(null);
        } else {
            callBack.onException(new RequestException(input));
        }
    }

    @Override
    protected void reloadRequest(ICallBackTApi<T> callBack) {
        request(mResellerId, mToUserId, mUsefulness, callBack);
    }
}
