package py.com.pag.dip.repartidor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.xmlpull.v1.XmlPullParser;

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

    private static String savedServer() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("servidor", Context.MODE_PRIVATE)
                .getString("url", null);
    }

    /** The intent of the launcher shortcut that res/xml/shortcuts.xml declares. */
    private static Intent shortcutIntent() throws Exception {
        XmlResourceParser xml = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.shortcuts);
        int event;
        while ((event = xml.next()) != XmlPullParser.END_DOCUMENT
                && !(event == XmlPullParser.START_TAG && xml.getName().equals("intent"))) {
        }
        String ns = "http://schemas.android.com/apk/res/android";
        return new Intent(xml.getAttributeValue(ns, "action")).setClassName(
                xml.getAttributeValue(ns, "targetPackage"), xml.getAttributeValue(ns, "targetClass"));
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

    @Test
    public void shortcutAtStartErasesTheServer() throws Exception {
        saveServer("https://pedidos.example.com");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shortcutIntent()).create().get();

        assertNull(savedServer());
        assertEquals("https://localhost", loadedUrl(activity));
    }

    @Test
    public void shortcutWhileRunningErasesTheServerAndRecreates() throws Exception {
        saveServer("https://pedidos.example.com");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity first = controller.get();

        controller.newIntent(shortcutIntent());
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(savedServer());
        assertEquals(Intent.ACTION_MAIN, first.getIntent().getAction());
        assertNotSame(first, controller.get());
        assertEquals("https://localhost", loadedUrl(controller.get()));
    }
}
