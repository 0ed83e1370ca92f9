/*
 * Keeps one https server address in private shared preferences and lets the web layer read,
 * replace or drop it. The static get and clear let the activity use the stored value before the
 * bridge starts. Set, clear and reload each answer the call, then recreate the activity so its
 * start rebuilds the bridge from the stored value.
 */
package py.com.pag.dip.repartidor;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ServerConfig")
public class ServerConfigPlugin extends Plugin {

    private static final String PREFS = "servidor";
    private static final String KEY = "url";

    /** Lee la URL persistida. Usado por MainActivity al boot. */
    static String get(Context ctx) {
        // Null when nothing is stored, which the activity takes as the default server.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
    }

    /** Borra la URL persistida. Usado por MainActivity (intent shortcut) y plugin clear(). */
    static void clear(Context ctx) {
        // commit writes at once, so the value is gone before the next read.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).commit();
    }

    @PluginMethod
    public void get(PluginCall call) {
        JSObject result = new JSObject();
        result.put("url", get(getContext()));
        call.resolve(result);
    }

    @PluginMethod
    public void set(PluginCall call) {
        String url = call.getString("url");
        if (url == null || !url.startsWith("https://")) {
            call.reject("Dirección inválida");
            return;
        }
        // Strip trailing slashes — nosotros lo agregamos cuando armamos la URL del bridge
        url = url.replaceAll("/+$", "");
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, url).commit();
        // Resolved before the restart, so the reply is sent before the activity is recreated.
        call.resolve();
        restart();
    }

    @PluginMethod
    public void clear(PluginCall call) {
        clear(getContext());
        call.resolve();
        restart();
    }

    @PluginMethod
    public void reload(PluginCall call) {
        call.resolve();
        restart();
    }

    private void restart() {
        // recreate is posted to the UI thread, where activity calls must run.
        getActivity().runOnUiThread(() -> getActivity().recreate());
    }
}
