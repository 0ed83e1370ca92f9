package py.com.pag.dip.repartidor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.getcapacitor.Bridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void giveTheDeviceAWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    private static void saveServer(String url) {
        RuntimeEnvironment.getApplication().getSharedPreferences("servidor", Context.MODE_PRIVATE)
                .edit().putString("url", url).commit();
    }

    private static String loadedUrl(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
    }

    @Test
    public void startsOnTheLocalPageWithNoServerSaved() {
        Bridge bridge = Robolectric.buildActivity(MainActivity.class).create().get().getBridge();

        assertNotNull(bridge.getPlugin("ServerConfig"));
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertEquals("https", bridge.getScheme());
        assertTrue(bridge.getConfig().isUsingLegacyBridge());
        assertEquals("https://localhost/error.html", bridge.getErrorUrl());
    }

    @Test
    public void startsOnTheSavedServer() {
        saveServer("https://pedidos.example.com");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        assertEquals("https://pedidos.example.com/repartidor", loadedUrl(activity));
        assertArrayEquals(new String[] {"pedidos.example.com"},
                activity.getBridge().getConfig().getAllowNavigation());
    }
}
