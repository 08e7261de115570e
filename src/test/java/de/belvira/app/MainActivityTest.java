/*
 * Checks MainActivity's startup and the Mute plugin through the bridge that BridgeTestBase starts
 * before each test. One test asks the bridge's local server for the root page and looks up three
 * plugin ids. The others post calls the way the web layer does and read the success flag and data
 * object of each answer.
 */
package de.belvira.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import com.getcapacitor.Bridge;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends BridgeTestBase {

    @Test
    public void startsTheBridgeWithTheThreePlugins() throws Exception {
        Bridge bridge = activity.getBridge();
        // During setup the bridge must have loaded its own app URL into the WebView.
        assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
        // A bare GET for the root path, marked as a main-frame request with no headers, is enough
        // for the local server to pick the page it serves; the anonymous class supplies just the
        // six methods the interface declares.
        WebResourceResponse page = bridge.getLocalServer().shouldInterceptRequest(new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(bridge.getAppUrl() + "/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("<title>Belvira</title>"));
        // The id is also the failure message, so a missing plugin is named in the report.
        for (String id : new String[] { "Mute", "SotdWidget", "ScanCapture" }) {
            assertNotNull(id, bridge.getPlugin(id));
        }
    }

    @Test
    public void isMutedFollowsTheRingerMode() throws Exception {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The ringer mode is set before each call, so the answer reflects the mode at call time:
        // normal gives false, and silent gives true.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        JSONObject answer = call("Mute", "isMuted", "{}");
        assertTrue(answer.getBoolean("success"));
        assertFalse(answer.getJSONObject("data").getBoolean("value"));

        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertTrue(call("Mute", "isMuted", "{}").getJSONObject("data").getBoolean("value"));
    }

    @Test
    public void getPluginVersionGivesTheVersion() throws Exception {
        assertEquals("8.0.35", call("Mute", "getPluginVersion", "{}").getJSONObject("data").getString("version"));
    }
}
