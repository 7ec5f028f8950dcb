/*
 * Deletes either one cart position or a whole reseller section of the stored user's cart via HTTP
 * DELETE, reporting success only on status 200. The flags and ids record which delete ran so
 * reloadRequest can repeat it.
 */
package ru.synovia.formycar.api.cart;

import android.content.Context;

import ru.synovia.formycar.api.BaseApi;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.utils.Utils;

public class DeleteCartApi extends BaseApi<String> {
    /**
     * Each flag is set true by its request method; reloadRequest reissues every delete whose flag
     * is set.
     */
    private boolean isPosition = false, isReseller = false;
    private int positionId = 0, resellerId = 0;

    public DeleteCartApi(Context context) {
        super(context);
    }
    //Удаление позиции из корзины
    public void requesDeletePosition(int pos, ICallBackTApi<String> callBack){
        this.isPosition = true;
        String url = SERVER + "cart/" + Utils.getSharedPreferences(mContext).getString(Utils.STORAGE_FIELD_USERID, "");
        // Builds cart/<userId>/pos/<pos>; e.g. user 15 and position 7 give ".../cart/15/pos/7?"
        // plus the auth parameters.
        url += "/pos/" + pos + "?" + authParams();
        positionId = pos;
        baseRequestDelete(url ,callBack);
    }
    //Удаление корзины
    public void requesDeleteReseller(int id, ICallBackTApi<String> callBack){
        this.isReseller = true;
        String url = SERVER + "cart/" + Utils.getSharedPreferences(mContext).getString(Utils.STORAGE_FIELD_USERID, "");
        // Builds cart/<userId>/<id>, addressing the whole section of one reseller.
        url += "/" + id + "?" + authParams();
        resellerId = id;
        baseRequestDelete(url ,callBack);
    }

    @Override
    protected void parseThreade(final int statusCode, String input, final ICallBackTApi<String> callBack) {
        // Success passes the literal "200"; other statuses pass status and body joined by a space,
        // e.g. "404 " followed by the body.
        if(statusCode == 200)
            callBack.onComplete("200");
        else callBack.onException(new RequestException(statusCode+" "+input));
    }

    @Override
    protected void reloadRequest(ICallBackTApi<String> callBack) {
        if(isPosition) requesDeletePosition(positionId, callBack);
        if(isReseller) requesDeleteReseller(resellerId, callBack);
    }
}
