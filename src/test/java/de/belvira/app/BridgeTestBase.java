package de.belvira.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import com.getcapacitor.MessageHandler;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the launcher does and plays the web layer's part on the bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    private int callbackId;

    @Before
    public void startApp() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Posts the JSON that Capacitor's JavaScript posts, and returns what the bridge sends back. */
    protected JSONObject call(String pluginId, String methodName, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        MessageHandler handler = (MessageHandler) webView.getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("callbackId", id).put("pluginId", pluginId)
            .put("methodName", methodName).put("options", new JSONObject(options)).toString());
        long end = SystemClock.uptimeMillis() + 15000;
        String prefix = "window.Capacitor.fromNative(";
        do {
            shadowOf(Looper.getMainLooper()).idle();
            String js = webView.getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) {
                JSONObject answer = new JSONObject(js.substring(prefix.length(), js.length() - 1));
                if (answer.getString("callbackId").equals(id)) return answer;
            }
            Thread.sleep(10);
        } while (SystemClock.uptimeMillis() < end);
        fail("no answer to " + pluginId + "." + methodName);
        return null;
    }
}
