package com.welmedex.pos;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the POS web page on app.pos-cloud.example, which cannot be had here, and for the WebView's browser
 * engine (Robolectric's WebView runs no JavaScript). It starts MainActivity under Robolectric as the launcher does,
 * then plays the page: each plugin call is posted through the bridge's "androidBridge" JavaScript interface with the
 * message that Capacitor's native-bridge.js sends, and answered by what the bridge evaluates in the page; and the
 * browser: the camera request of getUserMedia and a failed load. The tests go through the same methods.
 *
 * <p>Plays a page file: {@code mvn -q test -Dtest=PosPage -Dpage=<file>}, one action a line ({@code #} a comment):
 * <pre>
 *   pair &lt;address&gt; [name]                      a printer the phone has paired, nameless without a name
 *   camera &lt;granted|allow|refuse&gt; &lt;resource&gt;...  getUserMedia: CAMERA granted already, or the user's answer
 *   fail &lt;url&gt;                                 a failed load of the URL in the main frame
 *   &lt;method&gt; [options as JSON]                 a call of the BluetoothClassicPrinter plugin
 * </pre>
 * What the printer receives is saved to target/printer.bin.
 */
@RunWith(RobolectricTestRunner.class)
public class PosPage {
    static final String APP_URL = "https://app.pos-cloud.example/mobile-app/";

    MainActivity activity;
    WebView webView;
    /** What the printers received over Robolectric's Bluetooth socket. */
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private InputStream printer;
    private int callbackId;

    /** Starts the app, with BLUETOOTH_CONNECT granted, on a phone whose Bluetooth is on and whose WebView is
     *  Chromium's; as on a phone, bytes that are no image decode to no bitmap. */
    static PosPage start() throws IOException {
        PackageInfo chromium = new PackageInfo();
        chromium.packageName = "com.google.android.webview";
        chromium.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(chromium);
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        PosPage page = new PosPage();
        page.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page.webView = page.activity.getBridge().getWebView();
        // Its output is a pipe, read while the plugin writes.
        page.printer = shadowOf(socket()).getOutputStreamSink();
        return page;
    }

    /** The socket that Robolectric hands every device; ShadowBluetoothDevice.reset() makes the next one new. */
    static BluetoothSocket socket() throws IOException {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:00")
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /** A printer the phone has paired; like a phone's, it needs BLUETOOTH_CONNECT. */
    void pair(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setShouldThrowSecurityExceptions(true);
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        if (adapter.getBondedDevices() != null) bonded.addAll(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /** Calls the plugin as the page does; returns the bridge's answer: success, then data or error. */
    JSObject call(String method, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        JSObject message = new JSObject();
        message.put("callbackId", id);
        message.put("pluginId", "BluetoothClassicPrinter");
        message.put("methodName", method);
        message.put("options", new JSObject(options));
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        String fromNative = "window.Capacitor.fromNative(";
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            readPrinter();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(fromNative)) {
                JSObject answer = new JSObject(js.substring(fromNative.length(), js.length() - 1));
                // The plugin wrote everything before it answered, so readPrinter() above has all of it.
                if (id.equals(answer.getString("callbackId"))) return answer;
            }
        }
        throw new AssertionError(method + " got no answer");
    }

    private void readPrinter() throws IOException {
        for (int n; (n = printer.available()) > 0; ) {
            byte[] bytes = new byte[n];
            printed.write(bytes, 0, printer.read(bytes));
        }
    }

    /** The page asks for the resources; the OS's CAMERA permission is granted already, or the user is asked and
     *  allows or refuses it. Returns how the page's request was answered. */
    String camera(String os, String... resources) {
        ShadowApplication app = shadowOf(activity.getApplication());
        if (os.equals("granted")) app.grantPermissions(Manifest.permission.CAMERA);
        else app.denyPermissions(Manifest.permission.CAMERA);
        ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
        String[] answer = {"unanswered"};
        shadowOf(webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(APP_URL); }
            @Override public String[] getResources() { return resources; }
            @Override public void grant(String[] granted) { answer[0] = "granted " + Arrays.toString(granted); }
            @Override public void deny() { answer[0] = "denied"; }
        });
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != before) {
            boolean allow = os.equals("allow");
            if (allow) app.grantPermissions(Manifest.permission.CAMERA);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        }
        return answer[0];
    }

    /** The browser fails to load the URL; returns what the WebView was given to load instead. */
    String failedLoad(String url) {
        ShadowWebView web = shadowOf(webView);
        ShadowWebView.LoadDataWithBaseURL before = web.getLastLoadDataWithBaseURL();
        web.getWebViewClient().onReceivedError(webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        }, new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        ShadowWebView.LoadDataWithBaseURL loaded = web.getLastLoadDataWithBaseURL();
        if (loaded == before) return "nothing loaded";
        Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(loaded.data);
        return "loaded \"" + (title.find() ? title.group(1) : "") + "\" at " + loaded.baseUrl;
    }

    @Test
    public void play() throws Exception {
        PosPage page = start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("page")))) {
            String[] action = line.trim().split("\\s+", 2);
            String rest = action.length > 1 ? action[1] : "";
            if (action[0].isEmpty() || action[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            if (action[0].equals("pair")) {
                String[] printer = rest.split("\\s+", 2);
                page.pair(printer[0], printer.length > 1 ? printer[1] : null);
                System.out.println("paired");
            } else if (action[0].equals("camera")) {
                String[] words = rest.split("\\s+");
                System.out.println(page.camera(words[0], Arrays.copyOfRange(words, 1, words.length)));
            } else if (action[0].equals("fail")) {
                System.out.println(page.failedLoad(rest));
            } else {
                JSObject answer = page.call(action[0], rest.isEmpty() ? "{}" : rest);
                System.out.println(answer.getBoolean("success")
                        ? "resolved " + answer.getJSObject("data")
                        : "rejected: " + answer.getJSObject("error").getString("message"));
            }
        }
        Path bytes = Paths.get("target", "printer.bin").toAbsolutePath();
        Files.write(bytes, page.printed.toByteArray());
        System.out.println("the printer received " + page.printed.size() + " bytes, saved to " + bytes);
    }
}
