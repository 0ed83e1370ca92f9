package py.com.pag.dip.repartidor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;

public class MainActivity extends BridgeActivity {

    static final String ACTION_CHANGE_SERVER = "py.com.pag.dip.repartidor.CAMBIAR_SERVIDOR";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registrar el plugin ServerConfig (interfaz nativa para cambiar servidor)
        registerPlugin(ServerConfigPlugin.class);

        // Si fue lanzado desde el shortcut "Cambiar servidor", borrar URL guardada.
        if (isChangeServer(getIntent())) {
            // Cleared before the read below, so the saved URL comes back null and the bridge falls
            // back to the default server. Only on the first start: a recreated activity gets the
            // shortcut intent back, and the server saved since then stays.
            if (savedInstanceState == null) {
                ServerConfigPlugin.clear(this);
            }
            // Limpiar el intent para que load() no lo pase a onNewIntent como un segundo toque
            setIntent(new Intent(Intent.ACTION_MAIN));
        }

        String saved = ServerConfigPlugin.get(this);
        CapConfig.Builder cfg = new CapConfig.Builder(this)
                .setAndroidScheme("https")
                .setErrorPath("error.html") // pantalla custom de error
                .setUseLegacyBridge(true);

        // serverUrl va con /repartidor; allowNavigation se limita al host guardado
        if (saved != null) {
            // The stored URL never ends in a slash, so this yields exactly one separator before
            // the path.
            cfg.setServerUrl(saved + "/repartidor");
            cfg.setAllowNavigation(new String[]{ Uri.parse(saved).getHost() });
        }

        // Assigned before super.onCreate so the bridge starts with this config, not the default
        // one.
        this.config = cfg.create();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (isChangeServer(intent)) {
            // El usuario tocó "Cambiar servidor" mientras la app ya estaba corriendo
            ServerConfigPlugin.clear(this);
            // Limpiar el intent para que recreates siguientes no usen el shortcut action
            setIntent(new Intent(Intent.ACTION_MAIN));
            // recreate reruns onCreate, which now reads the cleared preference.
            recreate();
        }
    }

    private static boolean isChangeServer(Intent intent) {
        return intent != null && ACTION_CHANGE_SERVER.equals(intent.getAction());
    }
}
