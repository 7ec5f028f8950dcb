/*
 * Runs a social-network sign-in in an embedded WebView, either to log in (isRegistration true) or
 * to link a network to the current user. onCreateView builds a start URL from the network name and
 * the stored user id and loads it with JavaScript enabled. Each finished page is tested by
 * isOAuthCallback. On a match, linking returns to the previous screen, while logging in takes
 * userId and password from the callback query and posts them to AuthLoginApi; a status of 200
 * stores the returned user id and token, turns on the profile menu and opens MainFragment. The
 * soft input mode is set to resize while the view is built and set back to pan in onStop.
 */
package ru.synovia.formycar.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.koushikdutta.async.http.BasicNameValuePair;
import com.koushikdutta.async.http.NameValuePair;

import java.util.ArrayList;
import java.util.List;

import ru.synovia.formycar.MainActivity;
import ru.synovia.formycar.R;
import ru.synovia.formycar.api.AuthLoginApi;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.model.AuthLoginModel;
import ru.synovia.formycar.utils.Utils;

import trikita.log.Log;

public class SocSetiFragment extends BaseFragment {

    /**
     * Bundle keys shared by newInstance and onCreate.
     */
    private static final String SOCIAL = "social";
    private static final String REGISTRATION = "reg";

    private WebView webView;
    private String social;
    /**
     * True for logging in and false for linking; it chooses the title, the start URL and what the
     * callback does.
     */
    private boolean isRegistration;

    public static SocSetiFragment newInstance(String social, boolean isRegistration) {
        SocSetiFragment fragment = new SocSetiFragment();
        Bundle args = new Bundle();
        args.putString(SOCIAL, social);
        args.putBoolean(REGISTRATION, isRegistration);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            social = getArguments().getString(SOCIAL);
            isRegistration = getArguments().getBoolean(REGISTRATION);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The title is set before the branch, so a reused view gets it too.
        if (isRegistration) {
            setTitle("Авторизация");
        } else {
            setTitle("Привязка соц. сети");
        }

        if (isNoRotated()) {
            return rootView;
        } else {
            // Resize mode lets the layout shrink when the keyboard opens over the web form; onStop
            // switches it back.
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            rootView = inflater.inflate(R.layout.fragment_soc_seti, container, false);
            // An empty string when no user id is stored, which then goes into the URL as an empty
            // parameter value.
            String userId = Utils.getSharedPreferences(getContext()).getString(Utils.STORAGE_FIELD_USERID, "");

            // The two URLs differ only in their tail: guestId when logging in, and an empty scope
            // plus actorUserId when linking.
            String loginUrl;
            if (isRegistration) {
                loginUrl = "https://app.partsshop.example/auth/socialdirect?client_id=YOUR_CLIENT_ID&source="+social+"&guestId="+userId;
            } else {
                loginUrl = "https://app.partsshop.example/auth/socialdirect?client_id=YOUR_CLIENT_ID&source="+social+"&scope&actorUserId="+userId;
            }

            webView = (WebView) rootView.findViewById(R.id.webview);
            // A fixed user agent string replaces the WebView default for every page this view
            // loads.
            webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android; ko-kr) AppleWebkit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(loginUrl);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // isVisiblProgressLayout is inherited state; the check skips showing progress
                    // again while a redirect chain has it visible already.
                    if (!isVisiblProgressLayout) setProgressLayout(true);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Progress is hidden on every finished page, whether or not it is the
                    // callback.
                    setProgressLayout(false);

                    // The query of the callback URL carries the password, so only what precedes it
                    // is logged.
                    Log.d("url redirect", url.split("\\?")[0]);
                    try {
                        // Pages that are not the callback only hide the progress and leave the
                        // WebView where it is.
                        if (isOAuthCallback(url)) {
                            if (!isRegistration) {
                                // Если это привязка, а не авторизация
                                getBaseActivity().backFragmet();
                            } else {
                                Uri uri = Uri.parse(url);

                                // Авторизация
                                AuthLoginApi authLoginApi = new AuthLoginApi(getContext());
                                List<NameValuePair> params = new ArrayList<>();
                                // getQueryParameter returns null when the parameter is absent, and
                                // that null is passed on as the value.
                                params.add(new BasicNameValuePair("username", uri.getQueryParameter("userId")));
                                params.add(new BasicNameValuePair("password", uri.getQueryParameter("password")));
                                authLoginApi.requestPost(params, new ICallBackTApi<AuthLoginModel>() {
                                    @Override
                                    public void onComplete(AuthLoginModel data) {
                                        // Only status 200 in metaData counts as success; any other
                                        // status is shown in a toast and the user stays on this
                                        // screen.
                                        if (data.metaData.status == 200) {
                                            // commit stores the user id and token before the next
                                            // lines run, so the menu and main screen see the new
                                            // session.
                                            Utils.getSharedPreferencesEditor(getContext())
                                                    .putString(Utils.STORAGE_FIELD_USERID, data.userId)
                                                    .putString(Utils.STORAGE_FIELD_TOKEN, data.token)
                                                    .putBoolean("showAlertHello", true)
                                                    .commit();
                                            ((MainActivity) getBaseActivity()).setProfileLeftMenu(true);
                                            getBaseActivity().newFragment(new MainFragment(), R.layout.fragment_main, false);
                                        } else {
                                            Toast.makeText(getContext(), "Ошибка "+data.metaData.status, Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onException(RequestException e) {
                                        Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        Log.e(e);
                        getBaseActivity().backFragmet();
                        Toast.makeText(getContext(), "Неожиданная ошибка", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        return rootView;
    }

    /**
     * Accepts only an https URL on the expected host with no explicit port, the root path, and a
     * page parameter equal to oauth2_callback. An explicit :443 fails because getPort then returns
     * 443, not -1. A null URL returns false. Since the checks short-circuit, isHierarchical runs
     * first and keeps opaque URIs such as mailto away from getQueryParameter, which throws on
     * them.
     */
    private static boolean isOAuthCallback(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        return uri.isHierarchical()
                && "https".equalsIgnoreCase(uri.getScheme())
                && "partsshop.example".equalsIgnoreCase(uri.getHost())
                && uri.getPort() == -1
                && "/".equals(uri.getPath())
                && "oauth2_callback".equals(uri.getQueryParameter("page"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes the resize mode set in onCreateView, so the activity's other screens go back to
        // pan.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }
}
