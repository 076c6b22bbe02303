/*
 * Starts the Capacitor bridge activity with the Bluetooth printer plugin registered, then installs
 * custom WebView clients in onStart. The chrome client links WebView camera requests to the
 * Android CAMERA runtime permission. It stores each request in pendingPermissionRequest and grants
 * it at once if CAMERA is already held. Otherwise it asks the OS, and onRequestPermissionsResult
 * grants or denies the stored request later. The web view client replaces failed loads of the
 * app's host with an inline offline page that polls the server and navigates back once a fetch
 * succeeds.
 */
package com.welmedex.pos;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {

    /**
     * Request code that ties the OS dialog result in onRequestPermissionsResult back to the camera
     * request started in onPermissionRequest.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 1001;

    /** Stores the pending WebChromeClient PermissionRequest while the native
     *  Android OS permission dialog is shown to the user. */
    private PermissionRequest pendingPermissionRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate because the bridge is built there and loads
        // the registered plugins at that point.
        registerPlugin(BluetoothClassicPrinter.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The bridge's WebView is available only after onCreate, so the clients are installed
        // here. Because onStart runs on every return to the foreground, they are replaced each
        // time.
        WebView webView = getBridge().getWebView();

        // ── Camera / WebRTC permission bridge ───────────────────────────────
        // When the WebView requests camera access (getUserMedia), we:
        //  1. Check if the Android OS has granted CAMERA to this app.
        //  2. If yes  → call grant() immediately (silent).
        //  3. If no   → request the Android OS dialog; grant() in callback.
        // Any other resource request is denied.
        webView.setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // The field is set for every incoming request, including ones denied below. Only
                // the latest request is kept, and a later dialog result resolves whichever request
                // is stored then.
                pendingPermissionRequest = request;
                String[] resources = request.getResources();
                for (String resource : resources) {
                    // A video-capture entry anywhere in the list decides the whole request. All
                    // listed resources are granted together, so a request for video plus audio
                    // gets both when the camera is allowed.
                    if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                        // Check if Android OS has already granted CAMERA permission
                        boolean hasCamera = ContextCompat.checkSelfPermission(
                                MainActivity.this, Manifest.permission.CAMERA)
                                == PackageManager.PERMISSION_GRANTED;

                        if (hasCamera) {
                            // Already granted — grant immediately, no dialog needed
                            request.grant(request.getResources());
                        } else {
                            // Need to ask the user — show Android OS dialog
                            ActivityCompat.requestPermissions(
                                    MainActivity.this,
                                    new String[]{Manifest.permission.CAMERA},
                                    CAMERA_PERMISSION_REQUEST);
                        }
                        // Returning skips the deny below, which leaves the request open while the
                        // OS dialog is shown.
                        return;
                    }
                }
                // Reached only when no resource is video capture, for example a microphone-only
                // request.
                request.deny();
            }
        });

        // ── Offline Fallback Page Injection ─────────────────────────────────
        // Replaces failed loads of the app's host with an RTL Arabic waiting
        // page that polls in the background and auto-reloads on connection return.
        webView.setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Only failures whose URL contains the app's host are replaced. Other failing URLs
                // keep the bridge's default handling from the super call.
                if (failingUrl != null && failingUrl.contains("pos-cloud.example")) {
                    String offlineHTML = 
                        "<!doctype html>" +
                        "<html lang='ar' dir='rtl'>" +
                        "<head>" +
                        "<meta charset='utf-8'>" +
                        "<meta name='viewport' content='width=device-width,initial-scale=1,viewport-fit=cover'>" +
                        "<title>نقطة البيع</title>" +
                        "<style>" +
                        "body{margin:0;min-height:100vh;display:flex;flex-direction:column;align-items:center;justify-content:center;background:#091224;color:#fff;font-family:Tahoma,sans-serif;text-align:center;padding:24px;box-sizing:border-box}" +
                        "h2{margin:14px 0 8px;font-size:22px;font-weight:900;color:#fff}" +
                        "p{margin:0 0 24px;font-size:13.5px;color:#94a3b8;line-height:1.7;max-width:320px}" +
                        ".btn{background:linear-gradient(135deg,#2563eb,#1d4ed8);color:#fff;border:none;padding:12px 28px;border-radius:99px;font-size:14px;font-weight:900;cursor:pointer;box-shadow:0 4px 16px rgba(37,99,235,0.4)}" +
                        ".pulse{width:12px;height:12px;background:#38bdf8;border-radius:50%;display:inline-block;animation:p 1.5s infinite;margin-left:6px}" +
                        "@keyframes p{0%,100%{opacity:1;transform:scale(1)}50%{opacity:.4;transform:scale(1.3)}}" +
                        ".stat{margin-top:24px;font-size:12px;color:#64748b;display:flex;align-items:center;justify-content:center}" +
                        "</style>" +
                        "</head>" +
                        "<body>" +
                        "<div style='font-size:52px;margin-bottom:6px'>📶</div>" +
                        "<h2>لا يوجد اتصال بالإنترنت</h2>" +
                        "<p>تعذر الاتصال بالسيرفر السحابي. يرجى تفعيل الواي فاي أو باقة الهاتف لفتح التطبيق ومزامنة فواتيرك.</p>" +
                        "<button class='btn' onclick='location.href=\"https://app.pos-cloud.example/mobile-app/\"'>🔄 إعادة المحاولة الآن</button>" +
                        "<div class='stat'><span class='pulse'></span> جاري مراقبة عودة الإنترنت تلقائياً...</div>" +
                        "<script>" +
                        "setInterval(function(){" +
                        "fetch('https://app.pos-cloud.example/mobile-app/manifest.json',{mode:'no-cors',cache:'no-store'}).then(function(){" +
                        "location.href='https://app.pos-cloud.example/mobile-app/';" +
                        "}).catch(function(){});" +
                        "},2500);" +
                        "</script>" +
                        "</body></html>";
                    
                    // Using the app's https address as the base URL gives the inline page that
                    // origin. Its script polls every 2500 ms with a no-cors fetch, and an opaque
                    // response still resolves. Any reply from the server therefore triggers
                    // navigation back to the app, and only a network failure keeps the page
                    // waiting.
                    view.loadDataWithBaseURL("https://app.pos-cloud.example", offlineHTML, "text/html", "UTF-8", null);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results with another request code are ignored, as are results that arrive when nothing
        // is pending. The field is cleared afterwards, so a repeated result cannot grant or deny
        // the same request twice.
        if (requestCode == CAMERA_PERMISSION_REQUEST && pendingPermissionRequest != null) {
            // An empty grantResults array, as Android returns when the dialog is interrupted,
            // counts as a denial.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                pendingPermissionRequest.grant(pendingPermissionRequest.getResources());
            } else {
                pendingPermissionRequest.deny();
            }
            pendingPermissionRequest = null;
        }
    }
}
