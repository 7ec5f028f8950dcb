package ru.synovia.formycar.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.changs.spprovider.SpProvider;

import ru.synovia.formycar.BaseActivity;
import ru.synovia.formycar.R;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.api.cart.CountCartApi;
import ru.synovia.formycar.utils.Utils;

import trikita.log.Log;

/**
 * Base of every screen: the toolbar title, the progress overlay, the cart badge, and the view kept
 * between visits of the same screen.
 */
public class BaseFragment extends Fragment {

    protected View rootView;
    protected BaseActivity mActivity;
    protected boolean isVisiblProgressLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = getBaseActivity();
        setHasOptionsMenu(true);
        return null;
    }

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    /**
     * Stores the user id and token here, synchronously, and mirrors them through SpProvider under
     * the api_authority_formycar content authority, where apply() does not wait.
     */
    protected void storeUser(String userId, String token) {
        Utils.getSharedPreferencesEditor(getContext())
                .putString(Utils.STORAGE_FIELD_USERID, userId)
                .putString(Utils.STORAGE_FIELD_TOKEN, token)
                .commit();
        Uri uri = Uri.parse("content://" + getString(R.string.api_authority_formycar));
        new SpProvider(getActivity(), uri).edit()
                .putString(Utils.STORAGE_FIELD_USERID, userId)
                .putString(Utils.STORAGE_FIELD_TOKEN, token)
                .apply();
    }

    /**
     * True when this screen already built its view, for example when it comes back from the back
     * stack: the view is reused and none of the setup runs again.
     */
    public boolean isNoRotated() {
        if (rootView == null)
            return false;
        if (rootView.getParent() != null)
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        return true;
    }

    /**
     * A null title shows the logo instead of text.
     */
    public void setTitle(String title) {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar == null)
            return;
        actionBar.setDisplayUseLogoEnabled(title == null);
        actionBar.setTitle(title == null ? "" : title);
    }

    public void setProgressLayout(final boolean show) {
        isVisiblProgressLayout = show;
        final Activity activity = getActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.findViewById(R.id.progress_layout).setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    public boolean checkInternet() {
        return BaseActivity.checkInternet(getContext());
    }

    /**
     * Fills the cart badge with the count of items in the cart. The badge's tag holds the count.
     */
    public void updateMenu(Menu menu) {
        final MenuItem item = menu.findItem(R.id.action_cart);
        final TextView badge = item.getActionView().findViewById(R.id.actionbar_notifcation_textview);
        badge.setTag(0);
        badge.setVisibility(View.GONE);
        item.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onOptionsItemSelected(item);
            }
        });
        new CountCartApi(getContext()).request(new ICallBackTApi<Integer>() {
            @Override
            public void onComplete(Integer count) {
                badge.setTag(count);
                badge.setText(String.valueOf(count));
                badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onException(RequestException e) {
            }
        });
    }

    private static final int REQUEST_IMAGE = 3001;

    /**
     * Asks for a picture; a picked one comes to onImagePicked as a file path.
     */
    protected void pickImage() {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_IMAGE);
    }

    /**
     * Gets a picture that pickImage asked for, copied into a file in the app's cache.
     */
    protected void onImagePicked(String path) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_IMAGE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return;
        try {
            File file = File.createTempFile("photo", ".jpg", getContext().getCacheDir());
            InputStream in = getContext().getContentResolver().openInputStream(data.getData());
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; )
                out.write(buffer, 0, read);
            in.close();
            out.close();
            onImagePicked(file.getPath());
        } catch (IOException e) {
            Log.e(e);
        }
    }
}
