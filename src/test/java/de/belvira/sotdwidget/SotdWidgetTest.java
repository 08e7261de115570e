/*
 * Tests the scent-of-the-day home-screen widget. Before each test a widget instance is placed
 * through Robolectric's AppWidgetManager shadow, and a local HTTP server on a free port serves one
 * good JPEG and one path that answers 500. Tests post update calls through the bridge, then read
 * the widget's current view for texts, for visibility of the image tile and empty icon, and for
 * the image file stored in the app's files directory. One test also checks the manifest wiring of
 * the provider and the deep link the widget opens.
 */
package de.belvira.sotdwidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import de.belvira.app.BridgeTestBase;
import de.belvira.app.MainActivity;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class SotdWidgetTest extends BridgeTestBase {

    private HttpServer server;
    /**
     * An 8 by 8 JPEG encoded at quality 90; the stored widget image is compared byte for byte with
     * it, so the download must be saved unchanged.
     */
    private byte[] jpeg;
    private ShadowAppWidgetManager widgets;
    /**
     * Id of the single widget placed in setup; getViewFor gives its view as it stands after the
     * latest update.
     */
    private int widgetId;

    @Before
    public void placeWidgetAndServeImage() throws Exception {
        widgets = shadowOf(AppWidgetManager.getInstance(activity));
        widgetId = widgets.createWidget(SotdWidgetProvider.class, R.layout.sotd_widget);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        jpeg = out.toByteArray();
        // Port 0 lets the system pick a free port, which url reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bottle.jpg", exchange -> {
            // The declared length equals the body size, so the client receives a complete
            // response.
            exchange.sendResponseHeaders(200, jpeg.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(jpeg);
            }
        });
        server.createContext("/broken.jpg", exchange -> {
            // Length -1 means no body; the 500 status is the failed download the widget has to
            // survive.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 frees the port at once, since every test starts its own server.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String text(int id) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return widgets.getViewFor(widgetId).findViewById(id).getVisibility();
    }

    /**
     * The file name comes from the provider itself, so the test looks where the widget stores its
     * downloaded image.
     */
    private File image() {
        return new File(activity.getFilesDir(), SotdWidgetProvider.IMAGE_FILE);
    }

    @Test
    public void placedWidgetShowsTheEmptyStateAndOpensTheApp() {
        // The update broadcast, limited to this package, must resolve to the provider and carry
        // its widget info meta-data, which is how a launcher finds it.
        Intent placing = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(activity.getPackageName());
        ActivityInfo receiver = activity.getPackageManager()
            .queryBroadcastReceivers(placing, PackageManager.GET_META_DATA).get(0).activityInfo;
        assertEquals(SotdWidgetProvider.class.getName(), receiver.name);
        assertEquals(R.xml.sotd_widget_info, receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));

        // A freshly placed widget, with no update call yet, shows the built-in empty texts.
        assertEquals("Scent of the Day", text(R.id.sotd_eyebrow));
        assertEquals("No scent logged today", text(R.id.sotd_name));
        assertEquals("Tap to pick one", text(R.id.sotd_brand));
        assertEquals(View.VISIBLE, visibility(R.id.sotd_empty_icon));
        assertEquals(View.GONE, visibility(R.id.sotd_image_tile));

        // Clicking the root fires its pending intent, which starts MainActivity with the tracker
        // deep link.
        widgets.getViewFor(widgetId).findViewById(R.id.sotd_root).performClick();
        Intent open = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("parfumoapp://tracker"), open.getData());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The same URI as a browsable VIEW intent must also resolve to MainActivity, so the link
        // works from outside the widget as well.
        Intent link = new Intent(Intent.ACTION_VIEW, open.getData()).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MainActivity.class.getName(), activity.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // A new MainActivity started with that intent passes the URI on to the bridge.
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals(open.getData(), opened.getBridge().getIntentUri());
    }

    @Test
    public void updateShowsTheScentWornAndKeepsTheImageWhenADownloadFails() throws Exception {
        String wearing = "{\"wearing\":true,\"name\":\"Blue Hour\",\"brand\":\"Maison Belle\",\"imageUrl\":\"" + url("/bottle.jpg") + "\"}";
        // The checks follow the answer with no waiting, so the plugin has redrawn the widget and
        // stored the image by the time it answers.
        assertTrue(call("SotdWidget", "update", wearing).getBoolean("success"));
        assertEquals("Blue Hour", text(R.id.sotd_name));
        assertEquals("Maison Belle", text(R.id.sotd_brand));
        assertEquals(View.VISIBLE, visibility(R.id.sotd_image_tile));
        assertEquals(View.GONE, visibility(R.id.sotd_empty_icon));
        assertArrayEquals(jpeg, Files.readAllBytes(image().toPath()));

        // A 500 download still answers success, and the image stored by the first update stays
        // byte for byte the same.
        String broken = "{\"wearing\":true,\"name\":\"Blue Hour\",\"brand\":\"Maison Belle\",\"imageUrl\":\"" + url("/broken.jpg") + "\"}";
        assertTrue(call("SotdWidget", "update", broken).getBoolean("success"));
        assertArrayEquals(jpeg, Files.readAllBytes(image().toPath()));
    }

    @Test
    public void updateBackToEmptyRemovesTheImageAndKeepsTheGivenTexts() throws Exception {
        // No brand is given here; only the image file matters for this step.
        call("SotdWidget", "update", "{\"wearing\":true,\"name\":\"Blue Hour\",\"imageUrl\":\"" + url("/bottle.jpg") + "\"}");
        assertTrue(image().exists());

        // Going back to not wearing deletes the stored image and puts the given empty texts in the
        // name and brand fields.
        call("SotdWidget", "update", "{\"wearing\":false,\"emptyTitle\":\"Nothing yet\",\"emptySub\":\"Choose a scent\"}");
        assertFalse(image().exists());
        assertEquals("Nothing yet", text(R.id.sotd_name));
        assertEquals("Choose a scent", text(R.id.sotd_brand));
        assertEquals(View.GONE, visibility(R.id.sotd_image_tile));

        // An update without empty texts keeps the last given ones instead of falling back to the
        // built-in defaults.
        call("SotdWidget", "update", "{\"wearing\":false}");
        assertEquals("Nothing yet", text(R.id.sotd_name));
        assertEquals("Choose a scent", text(R.id.sotd_brand));
    }
}
