/*
 * Loads the chat messages of one order for the current client: request builds the GET path from
 * the client id and the order id, and parseThreade maps the top-level JSON array to ChatModel
 * objects. The order id is stored so reloadRequest can repeat the call.
 */
package ru.synovia.formycar.api;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.synovia.formycar.model.ChatModel;

import trikita.log.Log;

public class ChatListApi extends BaseApi<ArrayList<ChatModel>> {

    private String orderId;

    public ChatListApi(Context mContext) {
        super(mContext);
    }

    public void request(String orderId, ICallBackTApi<ArrayList<ChatModel>> callBack) {
        this.orderId = orderId;
        baseRequestGet(SERVER + "chat/" + getClientId() + "/" + orderId + "?" + authParams(), callBack);
    }

    @Override
    protected void parseThreade(int code, String result, ICallBackTApi<ArrayList<ChatModel>> callBack) {
        // Any status other than 200 is reported with the bare code as the message, e.g. "404", and
        // the body is not parsed.
        if (code != 200) {
            callBack.onException(new RequestException("" + code));
            return;
        }
        try {
            JSONArray jsonArray = new JSONArray(result);
            // An empty array gives an empty list through onComplete.
            ArrayList<ChatModel> chatModels = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jo = jsonArray.getJSONObject(i);
                ChatModel chatModel = new ChatModel();
                chatModel.userId = jo.getInt("userId");
                chatModel.id = jo.getString("id");
                chatModel.message = jo.getString("message");
                chatModel.time = stringToDate(jo.getString("time"));
                chatModels.add(chatModel);
            }
            callBack.onComplete(chatModels);
        } catch (JSONException e) {
            // One malformed element drops the whole list; the error is logged and then reported.
            Log.e(e);
            callBack.onException(new RequestException(e.getMessage()));
        }
    }

    @Override
    protected void reloadRequest(ICallBackTApi<ArrayList<ChatModel>> callBack) {
        request(orderId, callBack);
    }
}
