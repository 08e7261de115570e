/*
 * Bridges a JavaScript scan request to a native scanning Activity and returns its outcome to
 * JavaScript. If the camera permission is missing, scan asks for it and cameraPermsCallback
 * continues the call; denial rejects it. launchScanner passes the torch and hint options as intent
 * extras. scanResult then reads the returned "type" extra and answers with barcode text and format
 * or a base64 photo. It rejects the call on an error or an unreadable photo, and treats anything
 * else as cancelled.
 */
package de.belvira.scancapture

import android.Manifest
import android.content.Intent
import android.util.Base64
import androidx.activity.result.ActivityResult
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.io.File

// Thin Capacitor facade: asks for the camera permission, then hands off to
// ScanCaptureActivity via startActivityForResult.
@CapacitorPlugin(
  name = "ScanCapture",
  permissions = [
    Permission(alias = "camera", strings = [Manifest.permission.CAMERA]),
  ],
)
class ScanCapturePlugin : Plugin() {

  @PluginMethod
  fun scan(call: PluginCall) {
    if (getPermissionState("camera") != PermissionState.GRANTED) {
      // The string must match the name of the @PermissionCallback method, which receives this same
      // call once the user answers.
      requestPermissionForAlias("camera", call, "cameraPermsCallback")
      return
    }
    launchScanner(call)
  }

  @PermissionCallback
  private fun cameraPermsCallback(call: PluginCall) {
    if (getPermissionState("camera") != PermissionState.GRANTED) {
      call.reject("Camera access denied", "PERMISSION_DENIED")
      return
    }
    launchScanner(call)
  }

  private fun launchScanner(call: PluginCall) {
    val intent = Intent(activity, ScanCaptureActivity::class.java)
    // getBoolean can return null, so the elvis keeps the extra a plain false by default.
    intent.putExtra("torch", call.getBoolean("torch", false) ?: false)
    call.getString("hint")?.let { intent.putExtra("hint", it) }
    // "scanResult" names the @ActivityCallback method that will receive this call with the
    // Activity's result.
    startActivityForResult(call, intent, "scanResult")
  }

  @ActivityCallback
  private fun scanResult(call: PluginCall?, result: ActivityResult) {
    // Without a saved call there is nothing to resolve or reject, so the result is dropped.
    if (call == null) return
    val data = result.data
    // A missing data intent or missing type extra falls through to the cancelled response below.
    val type = data?.getStringExtra("type") ?: "cancelled"

    val response = JSObject()
    when (type) {
      "barcode" -> {
        response.put("type", "barcode")
        response.put("value", data?.getStringExtra("value"))
        response.put("format", data?.getStringExtra("format"))
      }
      "photo" -> {
        val base64 = readAndDeleteAsBase64(data?.getStringExtra("photoPath"))
        if (base64 == null) {
          call.reject("Could not process the photo", "SCAN_ERROR")
          return
        }
        response.put("type", "photo")
        response.put("base64", base64)
      }
      "error" -> {
        call.reject(data?.getStringExtra("message") ?: "Scan error", "SCAN_ERROR")
        return
      }
      else -> response.put("type", "cancelled")
    }
    call.resolve(response)
  }

  // Reads the photo file written by the Activity, base64-encodes it and
  // deletes the file afterwards. Returns null if the path is missing or the
  // file can't be read.
  private fun readAndDeleteAsBase64(path: String?): String? {
    if (path.isNullOrEmpty()) return null
    val file = File(path)
    return try {
      val bytes = file.readBytes()
      Base64.encodeToString(bytes, Base64.NO_WRAP)
    } catch (e: Exception) {
      null
    } finally {
      // Deletion is attempted even when reading failed, and any error from delete is ignored so it
      // can't replace the return value.
      try { file.delete() } catch (_: Exception) {}
    }
  }
}
