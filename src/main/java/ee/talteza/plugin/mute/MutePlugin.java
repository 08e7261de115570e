/*
 * Exposes to the Capacitor web layer, under the plugin name "Mute", a check that reports muted
 * whenever the ringer mode is anything but normal, plus a call that returns a fixed version
 * string.
 */
package ee.talteza.plugin.mute;

import android.content.Context;
import android.media.AudioManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Mute")
public class MutePlugin extends Plugin {

  /**
   * getPluginVersion returns this string as-is.
   */
  private final String pluginVersion = "8.0.35";

  @PluginMethod()
  public void isMuted(PluginCall call) {
    JSObject ret = new JSObject();
    // Starts as muted, and only RINGER_MODE_NORMAL sets it to false, so both silent and vibrate
    // modes count as muted.
    ret.put("value", true);

    AudioManager audio = (AudioManager) this.bridge.getContext().getSystemService(Context.AUDIO_SERVICE);
    int ringerMode = audio.getRingerMode();
    if (ringerMode == AudioManager.RINGER_MODE_NORMAL){
      ret.put("value", false);
    }

    call.resolve(ret);
  }

  @PluginMethod
  public void getPluginVersion(final PluginCall call) {
      try {
          final JSObject ret = new JSObject();
          ret.put("version", this.pluginVersion);
          call.resolve(ret);
      } catch (final Exception e) {
          call.reject("Could not get plugin version", e);
      }
  }
}
