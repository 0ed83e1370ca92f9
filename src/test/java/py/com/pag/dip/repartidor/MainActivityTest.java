/*
 * Drives MainActivity under Robolectric to check how it picks its start page from the saved server
 * address, and how the page's ServerConfig calls change that address. Each test seeds the
 * "servidor" preferences with saveServer and builds the activity through an ActivityController. It
 * then reads results back through savedServer, which goes through ServerConfigPlugin.get, and
 * through the WebView shadow's last loaded URL. Page calls are simulated by posting JSON to the
 * androidBridge interface and draining first the bridge thread, then the main looper, so the
 * answer is read before any restart replaces the activity.
 */
package py.com.pag.dip.repartidor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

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

    /**
     * Runs before every test, so each activity is built on a device that reports a current WebView
     * package.
     */
    @Before
    public void giveTheDeviceAWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /**
     * Writes straight into the "servidor" preferences under "url" with commit, which writes
     * synchronously, so the value is in place before the activity reads it. It skips the plugin's
     * checks, so tests can seed any value.
     */
    private static void saveServer(String url) {
        RuntimeEnvironment.getApplication().getSharedPreferences("servidor", Context.MODE_PRIVATE)
                .edit().putString("url", url).commit();
    }

    /**
     * Reads through ServerConfigPlugin.get rather than the preferences file, so assertions see the
     * value the app itself sees; the tests expect null when nothing is saved.
     */
    private static String savedServer() {
        return ServerConfigPlugin.get(RuntimeEnvironment.getApplication());
    }

    /** The intent of the launcher shortcut that res/xml/shortcuts.xml declares. */
    private static Intent shortcutIntent() throws Exception {
        XmlResourceParser xml = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.shortcuts);
        int event;
        // The loop body is empty because the condition itself calls next, stopping at the first
        // intent start tag or at the document's end.
        while ((event = xml.next()) != XmlPullParser.END_DOCUMENT
                && !(event == XmlPullParser.START_TAG && xml.getName().equals("intent"))) {
        }
        // Attributes are looked up in the Android resource namespace, giving the declared action
        // and an explicit target class.
        String ns = "http://schemas.android.com/apk/res/android";
        return new Intent(xml.getAttributeValue(ns, "action")).setClassName(
                xml.getAttributeValue(ns, "targetPackage"), xml.getAttributeValue(ns, "targetClass"));
    }

    private static String loadedUrl(MainActivity activity) {
        // The URL last loaded into the bridge's WebView, as the shadow records it; tests use it to
        // tell the local page from the server page.
        return shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
    }

    private static WebResourceRequest mainFrameRequest(String url) {
        // A dynamic proxy implements the interface with no concrete class: getUrl gives the parsed
        // url, getMethod gives GET, headers give an empty map, and any other method answers
        // whether its own name is isForMainFrame, so isForMainFrame is true and hasGesture is
        // false.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getUrl" -> Uri.parse(url);
                    case "getMethod" -> "GET";
                    case "getRequestHeaders" -> new HashMap<String, String>();
                    default -> method.getName().equals("isForMainFrame");
                });
    }

    /** The page that Capacitor's local server serves the WebView for url. */
    private static String served(Bridge bridge, String url) throws Exception {
        // Asks the local server to answer the request as the WebView would, and decodes the whole
        // response body as UTF-8.
        return new String(bridge.getLocalServer().shouldInterceptRequest(mainFrameRequest(url)).getData()
                .readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void startsOnTheLocalPageWithNoServerSaved() throws Exception {
        // create alone is enough here, because the bridge and its first load already exist once
        // onCreate has run.
        Bridge bridge = Robolectric.buildActivity(MainActivity.class).create().get().getBridge();

        assertNotNull(bridge.getPlugin("ServerConfig"));
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertEquals("https", bridge.getScheme());
        assertTrue(bridge.getConfig().isUsingLegacyBridge());
        assertEquals("https://localhost/error.html", bridge.getErrorUrl());
        // the page, with Capacitor's bridge script put in
        String page = served(bridge, "https://localhost/");
        // Both strings must appear in the same served body.
        assertTrue(page.contains("androidBridge") && page.contains("'ServerConfig', 'set'"));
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

        // setup runs create, start and resume, with the shortcut's intent as the launch intent.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, shortcutIntent()).setup();

        // Launching through the shortcut clears the saved address before the first load, so the
        // local page opens.
        assertNull(savedServer());
        assertEquals("https://localhost", loadedUrl(controller.get()));
        // the server saved next survives the restart, which gets the shortcut's intent back
        assertTrue(call(controller.get(), "set", "{\"url\":\"https://pedidos.example.com\"}").getBoolean("success"));
        assertEquals("https://pedidos.example.com", savedServer());
        assertEquals("https://pedidos.example.com/repartidor", loadedUrl(controller.get()));
    }

    @Test
    public void shortcutWhileRunningErasesTheServerAndRecreates() throws Exception {
        saveServer("https://pedidos.example.com");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity first = controller.get();

        // newIntent delivers the shortcut to the running activity; idling the main looper lets the
        // recreation it causes complete.
        controller.newIntent(shortcutIntent());
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(savedServer());
        // The first activity keeps its launcher MAIN intent, so the erase comes from the new
        // intent, while the controller now holds a new instance.
        assertEquals(Intent.ACTION_MAIN, first.getIntent().getAction());
        assertNotSame(first, controller.get());
        assertEquals("https://localhost", loadedUrl(controller.get()));
    }

    /** Posts a ServerConfig call as a page's JavaScript does; returns the answer the bridge sends the page. */
    private static JSONObject call(MainActivity activity, String method, String options) throws Exception {
        Bridge bridge = activity.getBridge();
        ShadowWebView webView = shadowOf(bridge.getWebView());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\"7\","
                + "\"pluginId\":\"ServerConfig\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // The plugin runs on the bridge's own thread and posts its answer to the main looper, before
        // any restart.
        CountDownLatch ran = new CountDownLatch(1);
        // The bridge thread runs its tasks in order, so once this marker task has run, the plugin
        // call queued before it has finished too.
        bridge.execute(ran::countDown);
        // Fails the test instead of hanging if the marker has not run within ten seconds.
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        // Runs only the first main-looper task, which evaluates the answer, so the JavaScript is
        // captured before idle runs any restart that replaces the WebView.
        shadowOf(Looper.getMainLooper()).runOneTask();
        String js = webView.getLastEvaluatedJavascript();
        shadowOf(Looper.getMainLooper()).idle();
        // The answer's JSON is cut out from between the first '(' and the last ')' of the
        // evaluated call.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    @Test
    public void getAnswersTheSavedServer() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With nothing saved, the answer's data has no url key at all.
        assertFalse(call(activity, "get", "{}").getJSONObject("data").has("url"));

        saveServer("https://pedidos.example.com");
        assertEquals("https://pedidos.example.com",
                call(activity, "get", "{}").getJSONObject("data").getString("url"));
    }

    @Test
    public void setSavesTheServerAndRestartsOnIt() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        assertTrue(call(controller.get(), "set", "{\"url\":\"https://pedidos.example.com//\"}").getBoolean("success"));

        assertEquals("https://pedidos.example.com", savedServer());
        assertEquals("https://pedidos.example.com/repartidor", loadedUrl(controller.get()));
    }

    @Test
    public void setRejectsAnAddressThatIsNotHttps() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity first = controller.get();

        // An http address and a missing url must both be refused with the same Spanish message.
        for (String options : new String[] {"{\"url\":\"http://pedidos.example.com\"}", "{}"}) {
            JSONObject answer = call(first, "set", options);
            assertFalse(answer.getBoolean("success"));
            assertEquals("Dirección inválida", answer.getJSONObject("error").getString("message"));
        }
        assertNull(savedServer());
        // The same instance shows that no restart followed a refused set.
        assertSame(first, controller.get());
    }

    @Test
    public void clearErasesTheServerAndRestartsOnTheLocalPage() throws Exception {
        saveServer("https://pedidos.example.com");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        // clear must both erase the saved value and restart on the local page.
        assertTrue(call(controller.get(), "clear", "{}").getBoolean("success"));

        assertNull(savedServer());
        assertEquals("https://localhost", loadedUrl(controller.get()));
    }

    @Test
    public void reloadRestartsOnTheSavedServer() throws Exception {
        saveServer("https://pedidos.example.com");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity first = controller.get();

        assertTrue(call(first, "reload", "{}").getBoolean("success"));

        // reload keeps the saved address but still replaces the activity with a new instance.
        assertNotSame(first, controller.get());
        assertEquals("https://pedidos.example.com", savedServer());
        assertEquals("https://pedidos.example.com/repartidor", loadedUrl(controller.get()));
    }

    @Test
    public void aFailedServerPageOpensTheErrorPage() throws Exception {
        saveServer("https://pedidos.example.com");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();

        // Feeds the client a host-lookup failure for the server page's main-frame request, as the
        // WebView reports an unresolved name.
        shadowOf(webView).getWebViewClient().onReceivedError(webView,
                mainFrameRequest("https://pedidos.example.com/repartidor"), new WebResourceError() {
                    public int getErrorCode() {
                        return WebViewClient.ERROR_HOST_LOOKUP;
                    }

                    public CharSequence getDescription() {
                        return "net::ERR_NAME_NOT_RESOLVED";
                    }
                });

        assertEquals("https://localhost/error.html", loadedUrl(activity));
        // Reintentar must appear in the error page, proving the local server actually serves that
        // page.
        assertTrue(served(activity.getBridge(), "https://localhost/error.html").contains("Reintentar"));
    }
}
