package de.belvira.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import com.getcapacitor.MessageHandler;
import java.util.concurrent.Callable;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the launcher does and plays the web layer's part on the bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {

    protected MainActivity activity;
    private int callbackId;

    @Before
    public void startApp() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts the JSON that Capacitor's JavaScript posts, and returns what the bridge sends back. */
    protected JSONObject call(String pluginId, String methodName, String options) throws Exception {
        return answer(post(pluginId, methodName, options));
    }

    /** Posts the JSON that Capacitor's JavaScript posts; gives its callback id. */
    protected String post(String pluginId, String methodName, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        MessageHandler handler = (MessageHandler) webView().getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("callbackId", id).put("pluginId", pluginId)
            .put("methodName", methodName).put("options", new JSONObject(options)).toString());
        return id;
    }

    /** The answer that the bridge sends back to the WebView for the call with this id. */
    protected JSONObject answer(String id) throws Exception {
        String prefix = "window.Capacitor.fromNative(";
        return await(() -> {
            String js = webView().getLastEvaluatedJavascript();
            if (js == null || !js.startsWith(prefix)) return null;
            JSONObject answer = new JSONObject(js.substring(prefix.length(), js.length() - 1));
            return answer.getString("callbackId").equals(id) ? answer : null;
        });
    }

    /** Runs the main looper until the check gives a value; the plugins and CameraX work on threads of their own. */
    protected static <T> T await(Callable<T> check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.call();
            if (value != null) return value;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        fail("timed out");
        return null;
    }

    private ShadowWebView webView() {
        return shadowOf(activity.getBridge().getWebView());
    }
}
