package de.belvira.sotdwidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import androidx.appcompat.content.res.AppCompatResources
import java.io.File

/**
 * SotdWidgetProvider
 *
 * Renders the Android home-screen widget for the "Scent of the Day" tile.
 *
 *   - Empty:   wave accent + eyebrow + bottle placeholder
 *              + empty title and subtitle
 *   - Wearing: wave accent + eyebrow + perfume bottle image
 *              + perfume's name + brand name
 */
class SotdWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Every id gets the same stored data.
        for (id in appWidgetIds) render(context, appWidgetManager, id)
    }

    companion object {
        // Shared with SotdWidgetPlugin, which writes what this provider reads.
        const val PREFS = "sotd_widget"
        const val IMAGE_FILE = "sotd_bottle.jpg"

        /**
         * Public entry point — called from SotdWidgetPlugin.update once
         * the SharedPrefs and on-disk image have been refreshed.
         */
        fun updateAll(context: Context) {
            val mgr = AppWidgetManager.getInstance(context)
            val ids = mgr.getAppWidgetIds(ComponentName(context, SotdWidgetProvider::class.java))
            // With no widgets placed, ids is empty and nothing is rendered.
            for (id in ids) render(context, mgr, id)
        }

        private fun render(context: Context, manager: AppWidgetManager, appWidgetId: Int) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val wearing = prefs.getBoolean("sotd_wearing", false)
            val name = prefs.getString("sotd_name", "") ?: ""
            val brand = prefs.getString("sotd_brand", "") ?: ""
            // These defaults apply until the plugin has stored the keys. The ?: only guards the
            // nullable return type.
            val eyebrow = prefs.getString("sotd_eyebrow", "Scent of the Day") ?: "Scent of the Day"
            val emptyTitle = prefs.getString("sotd_empty_title", "No scent logged today") ?: "No scent logged today"
            val emptySub = prefs.getString("sotd_empty_sub", "Tap to pick one") ?: "Tap to pick one"

            val views = RemoteViews(context.packageName, R.layout.sotd_widget)
            views.setTextViewText(R.id.sotd_eyebrow, eyebrow)

            // Wave accent.
            waveBitmap(context)?.let { views.setImageViewBitmap(R.id.sotd_wave, it) }

            // Wearing with an empty name falls back to the empty state.
            if (wearing && name.isNotEmpty()) {
                views.setTextViewText(R.id.sotd_name, name)
                views.setTextViewText(R.id.sotd_brand, brand)
                views.setViewVisibility(R.id.sotd_image_tile, View.VISIBLE)
                views.setViewVisibility(R.id.sotd_empty_icon, View.GONE)

                // Product image — written by SotdWidgetPlugin.update.
                val file = File(context.filesDir, IMAGE_FILE)
                // If the file is missing or can't be decoded, no bitmap is pushed and sotd_image
                // shows whatever the layout defines.
                if (file.exists()) {
                    val bmp = BitmapFactory.decodeFile(file.absolutePath)
                    if (bmp != null) views.setImageViewBitmap(R.id.sotd_image, bmp)
                }
            } else {
                views.setTextViewText(R.id.sotd_name, emptyTitle)
                views.setTextViewText(R.id.sotd_brand, emptySub)
                views.setViewVisibility(R.id.sotd_image_tile, View.GONE)
                views.setViewVisibility(R.id.sotd_empty_icon, View.VISIBLE)
                bottleIconBitmap(context)?.let {
                    views.setImageViewBitmap(R.id.sotd_empty_icon, it)
                }
            }

            // Tap → open MainActivity with the tracker deep link.
            val launchIntent = Intent(Intent.ACTION_VIEW, Uri.parse("parfumoapp://tracker")).apply {
                // The explicit class routes the deep link only to this app's MainActivity, not to
                // any other handler of the scheme.
                setClassName(context.packageName, "${context.packageName}.MainActivity")
                // NEW_TASK is needed when starting from outside an Activity. SINGLE_TOP reuses a
                // MainActivity already on top instead of stacking another.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // Request code 0 and the same intent for every widget id mean all widgets share one
            // PendingIntent, which FLAG_UPDATE_CURRENT refreshes. Android 12+ requires a
            // mutability flag.
            val openApp = PendingIntent.getActivity(
                context,
                0,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.sotd_root, openApp)

            manager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Renders the wave vector drawable into a 360×30 dp Bitmap so
         * RemoteViews can display it via setImageViewBitmap. Returns null
         * if the drawable can't be loaded.
         */
        private fun waveBitmap(context: Context): Bitmap? {
            val d = AppCompatResources.getDrawable(context, R.drawable.sotd_wave) ?: return null
            val density = context.resources.displayMetrics.density
            val wDp = 360
            val hDp = 30
            // Example: at density 2.75, 360×30 dp becomes 990×82 px, since 82.5 is truncated.
            // coerceAtLeast(1) keeps createBitmap from getting zero, which it rejects.
            val bmp = Bitmap.createBitmap(
                (wDp * density).toInt().coerceAtLeast(1),
                (hDp * density).toInt().coerceAtLeast(1),
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bmp)
            // The bounds must be set before drawing, because a drawable with empty bounds draws
            // nothing.
            d.setBounds(0, 0, bmp.width, bmp.height)
            d.draw(canvas)
            return bmp
        }

        /**
         * Renders the bottle-silhouette drawable for the empty state
         * into a square 56 dp Bitmap.
         */
        private fun bottleIconBitmap(context: Context): Bitmap? {
            val d = AppCompatResources.getDrawable(context, R.drawable.ic_sotd_bottle) ?: return null
            val density = context.resources.displayMetrics.density
            val sizeDp = 56
            // For example, density 1.5 gives 84 px.
            val sizePx = (sizeDp * density).toInt().coerceAtLeast(1)
            val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            d.setBounds(0, 0, sizePx, sizePx)
            // Roughly 45% opacity (115/255).
            d.alpha = 115
            d.draw(canvas)
            return bmp
        }
    }
}
