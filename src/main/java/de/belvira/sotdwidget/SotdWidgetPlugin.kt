package de.belvira.sotdwidget

import android.content.Context
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.net.URL
import java.util.concurrent.Executors

/**
 * SotdWidgetPlugin
 *
 * Capacitor bridge that lets the JavaScript layer push the current
 * Scent of the Day into the Android home-screen widget. The data is
 * written to SharedPreferences, where the widget provider reads it.
 */
@CapacitorPlugin(name = "SotdWidget")
class SotdWidgetPlugin : Plugin() {

    private fun prefs() =
        context.applicationContext.getSharedPreferences(SotdWidgetProvider.PREFS, Context.MODE_PRIVATE)

    /**
     * update({ wearing, name, brand, pId, imageUrl, eyebrow, emptyTitle, emptySub }) → {}
     *
     * Stores the widget data, downloads the bottle image when `wearing` is
     * true and `imageUrl` is set (otherwise removes the stored image), then
     * refreshes all widgets and resolves.
     */
    @PluginMethod
    fun update(call: PluginCall) {
        val ctx = context.applicationContext
        val wearing = call.getBoolean("wearing", false) ?: false
        val name = call.getString("name", "") ?: ""
        val brand = call.getString("brand", "") ?: ""
        val pId = call.getString("pId", "") ?: ""
        val imageUrl = call.getString("imageUrl", "") ?: ""
        val eyebrow = call.getString("eyebrow")
        val emptyTitle = call.getString("emptyTitle")
        val emptySub = call.getString("emptySub")

        val samePerfume = prefs().getString("sotd_pid", "") == pId
        val editor = prefs().edit()
        editor.putBoolean("sotd_wearing", wearing)
        editor.putString("sotd_name", name)
        editor.putString("sotd_brand", brand)
        editor.putString("sotd_pid", pId)
        // Optional texts are written only when passed. Omitting one keeps the previously stored
        // value rather than resetting it to the widget's default.
        if (eyebrow != null) editor.putString("sotd_eyebrow", eyebrow)
        if (emptyTitle != null) editor.putString("sotd_empty_title", emptyTitle)
        if (emptySub != null) editor.putString("sotd_empty_sub", emptySub)
        // apply() updates the in-memory preferences at once, so the render on the background
        // thread already reads these values.
        editor.apply()

        // Image download runs off the main thread, one call after another, so two calls never
        // share the temp file and an older image never replaces a newer one.
        downloads.execute {
            val dest = File(ctx.filesDir, SotdWidgetProvider.IMAGE_FILE)
            val tmp = File(ctx.filesDir, "${SotdWidgetProvider.IMAGE_FILE}.tmp")
            try {
                if (wearing && imageUrl.isNotEmpty()) {
                    // Download to a temp file first, then swap it in, so the
                    // widget never reads a half-written JPEG.
                    val conn = URL(imageUrl).openConnection()
                    // Both timeouts are in milliseconds: 10 s to connect and 15 s between reads.
                    // URLConnection defaults to no timeout, which could block this thread
                    // indefinitely.
                    conn.connectTimeout = 10_000
                    conn.readTimeout = 15_000
                    conn.getInputStream().use { input ->
                        tmp.outputStream().use { out -> input.copyTo(out) }
                    }
                    // If the rename fails, the copy overwrites dest instead. The temp file is
                    // removed in finally either way.
                    if (!tmp.renameTo(dest)) {
                        tmp.copyTo(dest, overwrite = true)
                    }
                } else {
                    // With no image to show, the old file is removed so a stale bottle isn't
                    // rendered later.
                    if (dest.exists()) dest.delete()
                }
            } catch (_: Exception) {
                // After a failed download the previous image stays on disk only for the same
                // perfume, so another perfume's bottle isn't shown beside this name.
                if (!samePerfume) dest.delete()
            } finally {
                try {
                    if (tmp.exists()) tmp.delete()
                } catch (_: Exception) {}
            }
            SotdWidgetProvider.updateAll(ctx)
            // Resolves only after the download attempt and widget refresh. Failures resolve the
            // same way, so the JavaScript layer never sees a download error.
            call.resolve()
        }
    }

    companion object {
        private val downloads = Executors.newSingleThreadExecutor()
    }
}
