/*
 * Drives the ScanCapture plugin and its scan screen through the bridge. Scan is posted as the web
 * layer would, the shadow activity catches the intent the plugin starts for a result, and that
 * screen's result is fed back to see how each result type maps to data or an error. Screen tests
 * build ScanCaptureActivity from that same intent, with a fake back camera registered in the
 * camera service or with none. ML Kit is started once per sandbox before the first test, and
 * CameraX's shared provider is shut down after every test.
 */
package de.belvira.scancapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Base64;
import android.util.Size;
import android.view.View;
import android.widget.TextView;
import androidx.camera.core.TorchState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LiveData;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.common.internal.MlKitInitProvider;
import de.belvira.app.BridgeTestBase;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public class ScanCaptureTest extends BridgeTestBase {

    /** ML Kit's context, like CameraX's provider, lives as long as the sandbox, as on a device it lives as long as the process. */
    private static boolean mlKitStarted;

    /**
     * The static flag keeps the content provider from being set up a second time, since its
     * context outlives a single test in the same sandbox.
     */
    @Before
    public void startMlKit() {
        // The host's part: on a device, ML Kit's provider starts with the process.
        if (!mlKitStarted) Robolectric.setupContentProvider(MlKitInitProvider.class, "de.belvira.app.mlkitinitprovider");
        mlKitStarted = true;
    }

    @After
    public void shutDownCameraX() throws Exception {
        // The provider is shared across tests, so waiting for its shutdown keeps one test's bound
        // camera from carrying into the next; await keeps idling the main looper while it
        // completes.
        ListenableFuture<Void> shutdown = provider().shutdownAsync();
        await(() -> shutdown.isDone() ? shutdown : null);
    }

    private ProcessCameraProvider provider() throws Exception {
        // getInstance gives a future completed off the main thread; await idles the main looper
        // until it is done and then unwraps the provider.
        ListenableFuture<ProcessCameraProvider> provider = ProcessCameraProvider.getInstance(activity);
        return await(() -> provider.isDone() ? provider.get() : null);
    }

    /** The intent with which the plugin starts the scan screen. */
    private Intent launched() throws Exception {
        // Polls until the plugin has started an activity for result, because the plugin may first
        // pass through the permission step or other threads.
        return await(() -> shadowOf(activity).getNextStartedActivityForResult()).intent;
    }

    /** Hands the screen's result back the way Android delivers it, and gives the answer to the web layer. */
    private JSONObject scanResult(Intent data) throws Exception {
        // A fresh scan is posted so a new callback id is pending, then the result is delivered
        // against the intent just started, and the answer is matched by that id.
        String id = post("ScanCapture", "scan", "{}");
        // receiveResult routes the result by the started intent, so it must be the exact one the
        // plugin launched.
        shadowOf(activity).receiveResult(launched(), Activity.RESULT_OK, data);
        return answer(id);
    }

    /** With the camera permission granted, posts scan and gives the intent that starts the scan screen. */
    private Intent launch(String options) throws Exception {
        // With CAMERA already granted, the plugin skips the permission request and starts the
        // screen directly.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        post("ScanCapture", "scan", options);
        return launched();
    }

    private ScanCaptureActivity screen(String options) throws Exception {
        // The screen is built from the intent the plugin started, so it reads the same torch and
        // hint extras.
        return Robolectric.buildActivity(ScanCaptureActivity.class, launch(options)).setup().get();
    }

    @Test
    public void deniedPermissionRejects() throws Exception {
        // No permission is granted here, so the plugin asks for CAMERA instead of starting the
        // screen.
        String id = post("ScanCapture", "scan", "{}");
        ShadowActivity.PermissionsRequest request = await(() -> shadowOf(activity).getLastRequestedPermission());
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Handing a denial back through the activity's callback makes the plugin reject the
        // pending call.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] { PackageManager.PERMISSION_DENIED });
        JSONObject error = answer(id).getJSONObject("error");
        assertEquals("Camera access denied", error.getString("message"));
        assertEquals("PERMISSION_DENIED", error.getString("code"));
    }

    @Test
    public void scanLaunchesTheScreenAndMapsItsResult() throws Exception {
        // Options in the JSON become extras of the same names on the screen's intent.
        Intent intent = launch("{\"torch\":true,\"hint\":\"Scan the box\"}");
        assertEquals(ScanCaptureActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("torch", false));
        assertEquals("Scan the box", intent.getStringExtra("hint"));

        // Each scanResult posts a new scan, so the four cases below are four separate calls, each
        // answered under its own callback id.
        JSONObject barcode = scanResult(new Intent().putExtra("type", "barcode")
            .putExtra("value", "4006381333931").putExtra("format", "EAN-13")).getJSONObject("data");
        assertEquals("barcode", barcode.getString("type"));
        assertEquals("4006381333931", barcode.getString("value"));
        assertEquals("EAN-13", barcode.getString("format"));

        // The photo is written to the cache directory before the result names its path; the plugin
        // answers with its bytes as base64 and the file is gone afterwards, as the exists check
        // confirms.
        File photo = new File(activity.getCacheDir(), "scan_capture_1.jpg");
        Files.write(photo.toPath(), new byte[] { 1, 2, 3, 4 });
        JSONObject taken = scanResult(new Intent().putExtra("type", "photo")
            .putExtra("photoPath", photo.getAbsolutePath())).getJSONObject("data");
        assertEquals("photo", taken.getString("type"));
        assertEquals(Base64.encodeToString(new byte[] { 1, 2, 3, 4 }, Base64.NO_WRAP), taken.getString("base64"));
        assertFalse(photo.exists());

        // Even with RESULT_OK, a null data intent maps to type cancelled.
        assertEquals("cancelled", scanResult(null).getJSONObject("data").getString("type"));

        // Type error turns into a rejection with code SCAN_ERROR and the screen's message passed
        // through.
        JSONObject error = scanResult(new Intent().putExtra("type", "error").putExtra("message", "Capture failed"))
            .getJSONObject("error");
        assertEquals("Capture failed", error.getString("message"));
        assertEquals("SCAN_ERROR", error.getString("code"));
    }

    @Test
    public void screenWithABackCameraShowsTheHintDrivesTheTorchAndCloses() throws Exception {
        // One back-facing camera with a flash and fixed stream sizes is registered so the screen
        // has a camera to bind and a torch to switch.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics characteristics = shadowOf(back);
        characteristics.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        characteristics.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        characteristics.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        characteristics.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        // Preview and analysis within the display's size, JPEG (internal format BLOB) for the photo.
        characteristics.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(new Size(320, 240)).addOutputSize(ImageFormat.YUV_420_888, new Size(320, 240))
            .addOutputSize(0x21, new Size(640, 480)).build());
        // The camera is added before the screen is built so the screen can find it when it starts.
        shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);

        ScanCaptureActivity screen = screen("{\"torch\":true,\"hint\":\"Scan the box\"}");
        assertEquals("Scan the box", ((TextView) screen.findViewById(R.id.sc_hint)).getText().toString());
        View torch = screen.findViewById(R.id.sc_torch);
        // The torch state is read from the first camera CameraX reports, which here is the one
        // added above.
        LiveData<Integer> torchState = provider().getAvailableCameraInfos().get(0).getTorchState();
        // Full alpha and torch ON together show the torch option reached both the button and the
        // camera; that can take several looper turns.
        await(() -> torch.getAlpha() == 1f && torchState.getValue() == TorchState.ON ? true : null);
        // A click toggles the torch off: the button dims to half alpha at once, while the camera's
        // torch state follows asynchronously.
        torch.performClick();
        assertEquals(0.5f, torch.getAlpha(), 0f);
        await(() -> torchState.getValue() == TorchState.OFF ? true : null);

        // Closing finishes the screen with type cancelled in its result intent.
        screen.findViewById(R.id.sc_close).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("cancelled", shadowOf(screen).getResultIntent().getStringExtra("type"));
    }

    @Test
    public void screenWithoutACameraEndsWithAnError() throws Exception {
        // No camera is registered here, so the screen cannot bind one and finishes with an error
        // result.
        ScanCaptureActivity screen = screen("{}");
        // Without a hint option the screen shows its default text.
        assertEquals("Point at a barcode, or tap the button to take a photo",
            ((TextView) screen.findViewById(R.id.sc_hint)).getText().toString());
        Intent result = await(() -> shadowOf(screen).getResultIntent());
        assertEquals("error", result.getStringExtra("type"));
        // Only the start of the message is fixed, so just that prefix is checked.
        assertTrue(result.getStringExtra("message").startsWith("No available camera can be found"));
    }
}
