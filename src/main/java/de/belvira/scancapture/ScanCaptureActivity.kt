package de.belvira.scancapture

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors

/**
 * Full-screen capture screen for the scan flow.
 *
 * - CameraX Preview as background + on-device ML Kit barcode analysis on
 *   the preview stream → returns a barcode result the moment a code is read.
 * - A shutter button takes a photo and reports the saved file back.
 * - A torch toggle drives the camera flash.
 * - On finish/cancel it returns data via `setResult`.
 *
 * The returned result is one of:
 *   { type: "barcode", value, format }       first code read
 *   { type: "photo", photoPath }             file path of the saved photo
 *   { type: "cancelled" }                    user backed out
 *   { type: "error", message }               camera start or capture failed
 */
class ScanCaptureActivity : AppCompatActivity() {

    private lateinit var previewView: PreviewView
    private lateinit var flashView: View
    private lateinit var torchButton: TextView
    /**
     * One thread runs both barcode analysis and photo-capture callbacks, so frame analysis and
     * photo saving never run at the same time.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()

    private var camera: Camera? = null

    private var imageCapture: ImageCapture? = null
    private val barcodeScanner = BarcodeScanning.getClient()

    private var torchOn = false

    // Read from the analysis thread for its early-out.
    @Volatile private var finished = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_capture)

        previewView = findViewById(R.id.sc_preview)
        flashView = findViewById(R.id.sc_flash)
        torchButton = findViewById(R.id.sc_torch)

        val hintView: TextView = findViewById(R.id.sc_hint)
        val extraHint = intent.getStringExtra("hint")
        hintView.text = if (extraHint.isNullOrEmpty()) {
            "Point at a barcode, or tap the button to take a photo"
        } else {
            extraHint
        }

        val closeButton: View = findViewById(R.id.sc_close)
        val shutterButton: View = findViewById(R.id.sc_shutter)

        closeButton.setOnClickListener { finishCancelled() }
        shutterButton.setOnClickListener { takePhoto() }
        torchButton.setOnClickListener { toggleTorch() }

        sizeAimGuide()
        applyWindowInsets(closeButton, shutterButton, hintView)

        setupTapToFocus()
        startCamera()
    }

    /**
     * Once the root has been laid out, size the aim guide to 0.58 × the root
     * height with a width of 0.60 × that height, and place its bottom edge
     * 60dp above the bottom.
     */
    private fun sizeAimGuide() {
        val aim = findViewById<View>(R.id.sc_aim)
        val root = findViewById<View>(R.id.sc_root)
        // post runs after layout, when root.height is known; a height of 0 skips sizing.
        root.post {
            val h = (root.height * 0.58f).toInt()
            if (h <= 0) return@post
            val lp = aim.layoutParams as FrameLayout.LayoutParams
            lp.height = h
            // For example, a 2000px root gives h = 1160 and width = 696.
            lp.width = (h * 0.60f).toInt()
            val md = resources.displayMetrics
            // At density 3.0 this is 180px.
            lp.bottomMargin = (60 * md.density).toInt()
            aim.layoutParams = lp
        }
    }

    /**
     * Apply status bar / nav bar insets as margins on the safe-area
     * views (`sc_torch` + `sc_close` at top, `sc_shutter` +
     * `sc_hint` at bottom).
     *
     * The base margin (16dp / 36dp / 120dp) is added on top of the
     * system inset.
     */
    private fun applyWindowInsets(closeButton: View, shutterButton: View, hintView: View) {
        val md = resources.displayMetrics
        val baseHorizontal = (16 * md.density).toInt()
        val baseShutterBottom = (36 * md.density).toInt()
        val baseHintBottom = (120 * md.density).toInt()
        // The listener can run many times; margins are rebuilt from the base values each time, so
        // insets don't add up.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.sc_root)) { _, insets ->
            val sb = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            setTopMargin(torchButton, baseHorizontal + sb.top)
            setTopMargin(closeButton, baseHorizontal + sb.top)
            setBottomMargin(shutterButton, baseShutterBottom + sb.bottom)
            setBottomMargin(hintView, baseHintBottom + sb.bottom)
            // Insets are returned unconsumed so child views still receive them.
            insets
        }
    }

    private fun setTopMargin(view: View, top: Int) {
        val lp = view.layoutParams as FrameLayout.LayoutParams
        lp.topMargin = top
        view.layoutParams = lp
    }

    private fun setBottomMargin(view: View, bottom: Int) {
        val lp = view.layoutParams as FrameLayout.LayoutParams
        lp.bottomMargin = bottom
        view.layoutParams = lp
    }

    // MARK: Camera

    private fun startCamera() {
        val providerFuture = ProcessCameraProvider.getInstance(this)
        providerFuture.addListener({
            val provider = providerFuture.get()

            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(previewView.surfaceProvider)

            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            analysis.setAnalyzer(analysisExecutor, BarcodeAnalyzer())

            val capture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build()
            imageCapture = capture

            try {
                // Clearing earlier bindings first lets this bind all three use cases.
                provider.unbindAll()
                camera = provider.bindToLifecycle(
                    this,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    analysis,
                    capture,
                )

                // Turn the torch on at start if the caller asked for it.
                if (intent.getBooleanExtra("torch", false)) {
                    // This runs after bindToLifecycle because toggleTorch needs camera. torchOn
                    // starts false, so the toggle turns the torch on.
                    toggleTorch()
                }
            } catch (e: Exception) {
                // A bind failure ends the screen with an "error" result.
                finishError(e.message ?: "Unable to start the camera")
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /** Map the numeric ML Kit formats we accept to the strings we surface. */
    private fun barcodeFormatName(format: Int): String = when (format) {
        Barcode.FORMAT_QR_CODE -> "QR"
        Barcode.FORMAT_EAN_8 -> "EAN-8"
        Barcode.FORMAT_EAN_13 -> "EAN-13"
        Barcode.FORMAT_UPC_A -> "UPC-A"
        Barcode.FORMAT_UPC_E -> "UPC-E"
        Barcode.FORMAT_CODE_128 -> "CODE-128"
        Barcode.FORMAT_CODE_39 -> "CODE-39"
        Barcode.FORMAT_CODE_93 -> "CODE-93"
        Barcode.FORMAT_ITF -> "ITF"
        Barcode.FORMAT_DATA_MATRIX -> "DATA-MATRIX"
        else -> "UNKNOWN"
    }

    // MARK: Photo capture

    private fun takePhoto() {
        // No capture is started after a result has been delivered.
        if (finished) return
        // This is null until the camera provider is ready, so shutter taps before then are
        // ignored.
        val capture = imageCapture ?: return

        // Shutter feedback.
        animateFlash()

        // The callback runs on analysisExecutor, so decoding and JPEG encoding stay off the main
        // thread.
        capture.takePicture(
            analysisExecutor,
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    try {
                        val path = saveDownscaledJpeg(image)
                        if (path != null) finishPhoto(path) else finishError("Could not process the photo")
                    } catch (e: Exception) {
                        finishError(e.message ?: "Could not process the photo")
                    } finally {
                        // The proxy is closed on every path, including a null path or a thrown
                        // exception.
                        image.close()
                    }
                }

                override fun onError(exception: ImageCaptureException) {
                    finishError(exception.message ?: "Capture failed")
                }
            },
        )
    }

    /**
     * Rotate by the image's rotation degrees, downscale to [maxWidth] px wide
     * and JPEG-encode at [quality] into the cache dir. Returns the file path,
     * or null if the image can't be decoded.
     */
    private fun saveDownscaledJpeg(image: ImageProxy, maxWidth: Int = 1000, quality: Int = 80): String? {
        // An in-memory capture gives JPEG data in a single plane.
        val buffer = image.planes[0].buffer
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)

        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        // BitmapFactory returns pixels in sensor orientation, so rotationDegrees is applied here
        // to save an upright image.
        val rotation = image.imageInfo.rotationDegrees

        val rotated = if (rotation != 0) {
            val matrix = Matrix().apply { postRotate(rotation.toFloat()) }
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        } else {
            decoded
        }

        val scaled = if (rotated.width > maxWidth) {
            // The height keeps the aspect ratio. For example, 4000×3000 becomes 1000×750.
            val targetHeight = (rotated.height.toFloat() * maxWidth / rotated.width).toInt()
            Bitmap.createScaledBitmap(rotated, maxWidth, targetHeight, true)
        } else {
            rotated
        }

        // The millisecond timestamp gives each capture its own file name.
        val file = File(cacheDir, "scan_capture_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { stream ->
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, stream)
        }
        return file.absolutePath
    }

    // MARK: Torch

    private fun toggleTorch() {
        val cam = camera ?: return
        // Without a flash unit, the torch state and button alpha stay unchanged.
        if (!cam.cameraInfo.hasFlashUnit()) return
        torchOn = !torchOn
        cam.cameraControl.enableTorch(torchOn)
        // Full opacity when on, dimmed when off.
        torchButton.alpha = if (torchOn) 1.0f else 0.5f
    }

    // MARK: Tap to focus

    /**
     * Tap anywhere on the preview to set the AF + AE metering point.
     *
     * `PreviewView` exposes a metering point factory that translates view
     * coordinates to the sensor's normalized space, so all we do is
     * translate the touch and kick the CameraControl. The tap also
     * triggers `performClick()` for accessibility.
     */
    private fun setupTapToFocus() {
        previewView.setOnTouchListener { view, event ->
            if (event.action != MotionEvent.ACTION_UP) return@setOnTouchListener true
            val factory = previewView.meteringPointFactory
            val point = factory.createPoint(event.x, event.y)
            val action = FocusMeteringAction.Builder(point).build()
            // Before the camera is bound, taps do nothing.
            camera?.cameraControl?.startFocusAndMetering(action)
            view.performClick()
            true
        }
    }

    // MARK: Flash

    private fun animateFlash() {
        // Posting to the UI thread keeps this safe from any calling thread.
        runOnUiThread {
            flashView.alpha = 1f
            flashView.animate().alpha(0f).setDuration(250).start()
        }
    }

    // MARK: Barcode analyzer

    private inner class BarcodeAnalyzer : ImageAnalysis.Analyzer {
        @Suppress("UnsafeOptInUsageError")
        override fun analyze(imageProxy: ImageProxy) {
            // Once a result is set, frames are closed at once. With KEEP_ONLY_LATEST, no new frame
            // arrives until the current one is closed.
            if (finished) {
                imageProxy.close()
                return
            }
            val mediaImage = imageProxy.image
            if (mediaImage == null) {
                imageProxy.close()
                return
            }
            val input = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
            barcodeScanner.process(input)
                .addOnSuccessListener { codes ->
                    val first = codes.firstOrNull { !it.rawValue.isNullOrEmpty() }
                    // finished is checked again because this listener runs after the frame was
                    // handed off, and another result may have landed by then.
                    if (first != null && !finished) {
                        finishBarcode(first.rawValue!!, barcodeFormatName(first.format))
                    }
                }
                .addOnCompleteListener {
                    // Closing in the complete listener releases the frame on failure as well as
                    // success, and only after ML Kit has finished reading it.
                    imageProxy.close()
                }
        }
    }

    // MARK: Result delivery

    @Synchronized
    private fun finishBarcode(value: String, format: String) {
        // The first finish call wins; every later call to any finish method does nothing.
        if (finished) return
        finished = true
        val result = Intent().apply {
            putExtra("type", "barcode")
            putExtra("value", value)
            putExtra("format", format)
        }
        done(result)
    }

    @Synchronized
    private fun finishPhoto(path: String) {
        // A photo that arrives after another result was delivered is deleted, so no unreturned
        // file is left in the cache dir.
        if (finished) {
            try { File(path).delete() } catch (_: Exception) {}
            return
        }
        finished = true
        val result = Intent().apply {
            putExtra("type", "photo")
            putExtra("photoPath", path)
        }
        done(result)
    }

    @Synchronized
    private fun finishCancelled() {
        if (finished) return
        finished = true
        done(Intent().apply { putExtra("type", "cancelled") })
    }

    @Synchronized
    private fun finishError(message: String) {
        if (finished) return
        finished = true
        done(Intent().apply {
            putExtra("type", "error")
            putExtra("message", message)
        })
    }

    /**
     * The finish methods are called from the analysis thread and from ML Kit listeners, so
     * setResult and finish are moved to the UI thread.
     */
    private fun done(data: Intent) {
        runOnUiThread {
            // RESULT_OK is sent for cancel and error too; callers tell the cases apart by the
            // "type" extra.
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Shutdown lets queued tasks finish but accepts no new ones.
        analysisExecutor.shutdown()
        barcodeScanner.close()
    }
}
