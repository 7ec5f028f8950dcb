package ru.synovia.formycar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import ru.synovia.formycar.api.BaseApi;
import ru.synovia.formycar.api.ICallBackTApi;
import ru.synovia.formycar.api.RequestException;
import ru.synovia.formycar.stub.BackendServer;

/**
 * Runs each test against the backend stand-in on the port the formycar.server setting names,
 * reset to its seed, on a device that is online.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestCase {

    protected final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws IOException {
        startBackendAndGoOnline(context);
        stub("POST", "stub/reset", null);
    }

    /** Starts the backend stand-in unless it runs already, and puts the device on wifi. */
    static void startBackendAndGoOnline(Context context) {
        try {
            BackendServer.start(URI.create(BaseApi.SERVER).getPort());
        } catch (IOException alreadyRunning) {
            // started by another sandbox of this JVM, or by hand
        }
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Takes the device offline: the Api classes then fail at once with "Отсутствует интернет". */
    protected void goOffline() {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), null);
    }

    /** Calls a stand-in-only path of the backend and returns the answer's text. */
    protected static String stub(String method, String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BaseApi.SERVER + path).openConnection();
        connection.setRequestMethod(method);
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The password of the last SMS the backend sent to the phone. */
    protected static String lastSmsPassword(String phone) throws IOException {
        JsonObject answer = JsonParser.parseString(stub("GET", "stub/sms?phone=" + phone, null)).getAsJsonObject();
        var sms = answer.getAsJsonArray("sms");
        return sms.get(sms.size() - 1).getAsJsonObject().get("password").getAsString();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds once it is idle, for at most about ten
     * seconds: a cart badge that a menu refresh builds anew doesn't count before that.
     */
    protected static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** Idles the main looper for about this long, so that answers on their way arrive. */
    protected static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() >= end);
    }

    /** Makes a request through the app's Api class and waits for its answer. */
    protected static <T> T await(Consumer<ICallBackTApi<T>> request) {
        Object answer = answer(request);
        if (answer instanceof RequestException)
            throw new AssertionError("request failed: " + ((RequestException) answer).getMessage());
        return (T) ((Object[]) answer)[0];
    }

    /** Makes a request that must fail and returns its error. */
    protected static <T> RequestException awaitError(Consumer<ICallBackTApi<T>> request) {
        Object answer = answer(request);
        if (!(answer instanceof RequestException))
            throw new AssertionError("request did not fail");
        return (RequestException) answer;
    }

    private static <T> Object answer(Consumer<ICallBackTApi<T>> request) {
        AtomicReference<Object> answer = new AtomicReference<>();
        request.accept(new ICallBackTApi<T>() {
            @Override
            public void onComplete(T data) {
                answer.set(new Object[]{data});
            }

            @Override
            public void onException(RequestException e) {
                answer.set(e);
            }
        });
        idleUntil(() -> answer.get() != null);
        return answer.get();
    }
}
