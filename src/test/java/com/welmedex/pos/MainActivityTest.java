/*
 * Checks under Robolectric how MainActivity sets up its WebView and answers the browser's
 * requests: plugin registration and the loaded URL, the file chooser, camera permission requests
 * and a failed page load. Each test starts its own app with PosPage.start() and drives the
 * WebView's chrome and view clients, reading results back from Robolectric's shadows. The compared
 * strings are the ones PosPage.camera and PosPage.failedLoad build from how a request was answered
 * or what the WebView was given to load.
 */
package com.welmedex.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;

    @Test
    public void startRegistersThePluginAndLoadsTheServerUrlWithItsOwnClients() throws Exception {
        PosPage page = PosPage.start();
        assertNotNull(page.activity.getBridge().getPlugin("BluetoothClassicPrinter"));
        ShadowWebView webView = shadowOf(page.webView);
        assertEquals(PosPage.APP_URL, webView.getLastLoadedUrl());
        // An enclosing class of MainActivity means each client is a nested or anonymous class
        // declared inside the activity.
        assertEquals(MainActivity.class, webView.getWebChromeClient().getClass().getEnclosingClass());
        assertEquals(MainActivity.class, webView.getWebViewClient().getClass().getEnclosingClass());
    }

    @Test
    public void fileInputOpensThePicker() throws Exception {
        PosPage page = PosPage.start();
        // FileChooserParams is abstract, so the test supplies one for a single image pick whose
        // createIntent gives a GET_CONTENT intent.
        WebChromeClient.FileChooserParams image = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // Returning true means the client took the request, and the picker shows up as the next
        // activity the shadow saw started.
        assertTrue(shadowOf(page.webView).getWebChromeClient().onShowFileChooser(page.webView, files -> {}, image));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(page.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void cameraIsGrantedAtOnceOrByTheUsersAnswerAndOtherRequestsAreDenied() throws Exception {
        PosPage page = PosPage.start();
        // The first word is the OS CAMERA state: "granted" grants it before the request, "allow"
        // and "refuse" answer the permission prompt; audio alone is denied even with CAMERA
        // granted.
        assertEquals("granted [" + VIDEO + ", " + AUDIO + "]", page.camera("granted", VIDEO, AUDIO));
        assertEquals("granted [" + VIDEO + "]", page.camera("allow", VIDEO));
        assertEquals("denied", page.camera("refuse", VIDEO));
        assertEquals("denied", page.camera("granted", AUDIO));
    }

    @Test
    public void failedLoadOfTheAppHostShowsTheOfflinePage() throws Exception {
        PosPage page = PosPage.start();
        // A failed load on another host leaves the WebView's loaded data unchanged, while a failed
        // APP_URL loads a page with this title and the app's origin as its base URL.
        assertEquals("nothing loaded", page.failedLoad("https://cdn.example.com/app.js"));
        assertEquals("loaded \"نقطة البيع\" at https://app.pos-cloud.example", page.failedLoad(PosPage.APP_URL));
    }
}
