/*
 * Exposes a Capacitor plugin that lets the web layer list paired devices and print to a Bluetooth
 * Classic printer over an RFCOMM serial socket. One socket, its output stream and the connected
 * address are instance fields shared by the connection, write and print methods. connect opens
 * them, while disconnect and any failed write or print clear them through disconnectInternal. The
 * write and print methods reuse the open socket, or reopen one when none is usable or a different
 * address is requested. Raw bytes arrive base64-encoded; images are decoded, scaled and
 * thresholded to one bit per dot, then wrapped as an ESC/POS GS v 0 raster or a TSPL BITMAP label
 * job, and every payload is sent in 256-byte chunks.
 */
package com.welmedex.pos;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * BluetoothClassicPrinter (multi-method):
 * - getPairedDevices()
 * - isConnected() / connect({address}) / disconnect()
 * - writeBase64({data, address?}) -> writes base64-decoded raw bytes to printer
 * - printRaster({base64, width?, cut?, address?}) -> converts a PNG/JPG (base64) into ESC/POS GS v 0 bitmap
 *   and sends it over the persistent connection. Runs image-to-raster on the native side.
 * - printTSPLRaster({base64, widthMm?, heightMm?, gapMm?, qty?, address?}) -> TSPL BITMAP label
 */
@CapacitorPlugin(
    name = "BluetoothClassicPrinter",
    permissions = {
            @Permission(alias = "bluetooth", strings = {
                    "android.permission.BLUETOOTH_CONNECT",
                    "android.permission.BLUETOOTH_SCAN"
            })
    }
)
public class BluetoothClassicPrinter extends Plugin {
    // Log tag used by every warning and error this plugin writes.
    private static final String TAG = "BluetoothClassicPrinter";
    // Service record UUID passed to the secure and insecure socket factories and to every
    // reconnect; the reflection fallback in connect uses channel 1 instead of this lookup.
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Null whenever no connection has been opened or the last one was torn down; the write paths
    // treat null as a reason to reconnect.
    private BluetoothSocket socket = null;
    private OutputStream outputStream = null;
    // Address of the printer the socket belongs to; the write paths compare a requested address
    // against it and reuse it as the reconnect target when a call names none.
    private String connectedAddress = null;

    // May be null on hardware without Bluetooth, which getPairedDevices and connect check before
    // use.
    private BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    // From API 31 (S), BLUETOOTH_CONNECT is a runtime permission, so it is checked; on older
    // releases install-time permissions apply and this reports true.
    private boolean hasPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    // ────────────────────────────────────────────────────────────────
    // Discovery
    // ────────────────────────────────────────────────────────────────
    @PluginMethod
    public void getPairedDevices(PluginCall call) {
        // Lists only already bonded devices; no discovery scan is started.
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            call.reject("البلوتوث غير متوفر على هذا الجهاز");
            return;
        }

        // The permission request is asynchronous and its result (request code 1002) is not
        // awaited; the listing continues, and if access is still denied getBondedDevices throws
        // the SecurityException handled below.
        if (!hasPermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{
                            Manifest.permission.BLUETOOTH_CONNECT
                    },
                    1002);
        }

        try {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            JSArray devices = new JSArray();
            // getBondedDevices can return null when the adapter is off, which yields an empty list
            // rather than a rejection.
            if (bonded != null) {
                for (BluetoothDevice d : bonded) {
                    JSObject obj = new JSObject();
                    // Fall back to a generic name when the device reports none
                    String deviceName = d.getName();
                    if (deviceName == null) {
                        deviceName = "طابعة غير معروفة";
                    }
                    obj.put("name", deviceName);
                    obj.put("address", d.getAddress());
                    // deviceId repeats the address so a caller can pass either key back to
                    // connect, which reads address first and then deviceId.
                    obj.put("deviceId", d.getAddress());
                    // Integer device type constant from BluetoothDevice.getType.
                    obj.put("type", d.getType());
                    devices.put(obj);
                }
            }
            JSObject ret = new JSObject();
            ret.put("devices", devices);
            call.resolve(ret);
        } catch (SecurityException e) {
            Log.e(TAG, "SecurityException getting bonded devices", e);
            call.reject("يرجى منح صلاحية البلوتوث للتطبيق من إعدادات الجهاز: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Error getting bonded devices", e);
            call.reject("حدث خطأ أثناء فحص الأجهزة: " + e.getMessage());
        }
    }

    @PluginMethod
    public void isConnected(PluginCall call) {
        JSObject ret = new JSObject();
        // Connected only when a socket exists and reports itself connected; a remote drop may not
        // show here until a write fails.
        boolean connected = socket != null && socket.isConnected();
        ret.put("connected", connected);
        ret.put("address", connectedAddress);
        call.resolve(ret);
    }

    // Opens the single shared connection, trying a secure SPP socket, then an insecure one, then a
    // raw channel-1 socket, stopping at the first that connects.
    @PluginMethod
    public void connect(PluginCall call) {
        String address = call.getString("address");
        // An empty string counts as missing, so deviceId is used when address is blank.
        if (address == null || address.isEmpty()) address = call.getString("deviceId");
        if (address == null || address.isEmpty()) {
            call.reject("عنوان الطابعة (MAC Address) مطلوب");
            return;
        }

        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            call.reject("يرجى تشغيل البلوتوث على الهاتف أولاً");
            return;
        }

        // Tears down any previous link first so only one socket is held; it also clears
        // connectedAddress, so a failed attempt leaves no connection recorded.
        disconnectInternal();

        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            try {
                // Method 1: Standard SPP
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                // Blocks the calling thread until the link is up or throws, which sends control to
                // the insecure attempt.
                socket.connect();
            } catch (Exception e) {
                Log.w(TAG, "Standard SPP connect failed, trying fallback...", e);
                try {
                    // Method 2: Insecure socket
                    try { if (socket != null) socket.close(); } catch (Exception ignored) {}
                    // The insecure variant does not require an authenticated link, which lets some
                    // printers connect when the secure socket is refused.
                    socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                } catch (Exception e2) {
                    Log.w(TAG, "Insecure SPP connect failed, trying reflection channel 1...", e2);
                    // Method 3: Reflection fallback on RFCOMM channel 1
                    java.lang.reflect.Method m = device.getClass().getMethod("createRfcommSocket", int.class);
                    // The failed insecure socket is closed before it is replaced by the channel-1
                    // socket.
                    try { if (socket != null) socket.close(); } catch (Exception ignored) {}
                    // Calls the hidden createRfcommSocket through reflection with channel 1,
                    // skipping the SDP lookup; if the method is absent, getMethod throws into the
                    // outer catch.
                    socket = (BluetoothSocket) m.invoke(device, 1);
                    socket.connect();
                }
            }

            // The stream is taken only after one attempt succeeded, and connectedAddress is set
            // afterwards so it is non-null only for a working link.
            outputStream = socket.getOutputStream();
            connectedAddress = address;

            JSObject ret = new JSObject();
            ret.put("success", true);
            // getName can be null for a device that reports no name.
            ret.put("name", device.getName());
            ret.put("address", address);
            call.resolve(ret);
        } catch (SecurityException e) {
            // Clears any half-open socket so the next call starts from a clean state.
            disconnectInternal();
            call.reject("يرجى منح إذن الاتصال بالبلوتوث للتطبيق من إعدادات الموبايل: " + e.getMessage());
        } catch (Exception e) {
            disconnectInternal();
            Log.e(TAG, "Connect to " + address + " failed", e);
            call.reject("تعذر الاتصال بطابعة البلوتوث (" + address + "). تأكد أن الطابعة قريبة ومفتوحة. " + e.getMessage());
        }
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        // Always resolves with success, even when nothing was connected.
        disconnectInternal();
        JSObject ret = new JSObject();
        ret.put("success", true);
        call.resolve(ret);
    }

    // Flushes before closing so buffered bytes still reach the printer; each close has its own try
    // so one failure cannot skip the other, and all three fields are nulled regardless.
    private synchronized void disconnectInternal() {
        try {
            if (outputStream != null) { outputStream.flush(); outputStream.close(); }
        } catch (Exception ignored) {}
        try {
            if (socket != null) socket.close();
        } catch (Exception ignored) {}
        outputStream = null;
        socket = null;
        connectedAddress = null;
    }

    // ────────────────────────────────────────────────────────────────
    // Write raw bytes (Base64 encoded)
    // ────────────────────────────────────────────────────────────────
    @PluginMethod
    public void writeBase64(PluginCall call) {
        // Required base64 payload, sent unchanged as raw printer bytes.
        String dataB64 = call.getString("data");
        // Optional target; when it differs from connectedAddress the current link is dropped and
        // this printer is opened instead.
        String address = call.getString("address");

        if (dataB64 == null || dataB64.isEmpty()) {
            call.reject("البيانات المطلوبة للطباعة فارغة");
            return;
        }

        try {
            // Malformed base64 throws IllegalArgumentException, which the outer catch turns into a
            // rejection and a full disconnect.
            byte[] bytes = Base64.decode(dataB64, Base64.DEFAULT);

            // Reconnects when there is no socket, it is not connected, there is no stream, or
            // another address is named; e.g. connected to printer A and called with B, A is closed
            // and B opened.
            if (socket == null || !socket.isConnected() || outputStream == null
                    || (address != null && !address.isEmpty() && !address.equals(connectedAddress))) {
                try { if (socket != null) socket.close(); } catch (Exception ignored) {}
                if (address != null && !address.isEmpty()) {
                    BluetoothAdapter adapter = getAdapter();
                    BluetoothDevice device = adapter.getRemoteDevice(address);
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                    outputStream = socket.getOutputStream();
                    connectedAddress = address;
                } else if (connectedAddress != null) {
                    BluetoothAdapter adapter = getAdapter();
                    BluetoothDevice device = adapter.getRemoteDevice(connectedAddress);
                    socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                    outputStream = socket.getOutputStream();
                } else {
                    call.reject("الطابعة غير متصلة");
                    return;
                }
            }

            // Chunked send, e.g. 600 bytes go out as 256, 256 and 88, each flushed and followed by
            // a 15 ms pause.
            int offset = 0;
            while (offset < bytes.length) {
                int chunkSize = Math.min(256, bytes.length - offset);
                outputStream.write(bytes, offset, chunkSize);
                outputStream.flush();
                // An interrupt only shortens the pause; the loop keeps sending.
                try { Thread.sleep(15); } catch (InterruptedException ignored) {}
                offset += chunkSize;
            }

            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            // Any failure drops the connection so the next call reconnects from scratch.
            disconnectInternal();
            Log.e(TAG, "writeBase64 failed", e);
            call.reject("فشلت الطباعة: " + e.getMessage());
        }
    }

    // ────────────────────────────────────────────────────────────────
    // Image-to-Raster (GS v 0)
    // Accepts base64 PNG/JPG, converts to monochrome bitmap,
    // wraps with ESC/POS GS v 0 command, sends over socket.
    // ────────────────────────────────────────────────────────────────
    @PluginMethod
    public void printRaster(PluginCall call) {
        String imageB64 = call.getString("base64");
        // Width in printer dots, 384 by default; zero or negative values fall back to 384 below.
        Integer specifiedWidth = call.getInt("width", 384);
        Boolean cut = call.getBoolean("cut", false);
        String address = call.getString("address");

        if (imageB64 == null || imageB64.isEmpty()) {
            call.reject("صورة الملصق أو الفاتورة فارغة");
            return;
        }

        try {
            // 1. Decode base64 image (strip a data-URL prefix if present)
            String pureBase64 = imageB64.contains(",") ? imageB64.split(",")[1] : imageB64;
            byte[] imgBytes = Base64.decode(pureBase64, Base64.DEFAULT);
            // Returns null when the bytes are not a supported image, which is rejected next rather
            // than thrown.
            Bitmap original = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);

            if (original == null) {
                call.reject("تعذر فك تشفير صورة الملصق");
                return;
            }

            // 2. Scale image to printer width (default 384px)
            int printWidth = (specifiedWidth != null && specifiedWidth > 0) ? specifiedWidth : 384;
            // Scaling keeps the aspect ratio; e.g. a 500x301 image at 384 dots gives factor 0.768
            // and height 231, which the rounding below raises to 232.
            double scaleFactor = (double) printWidth / original.getWidth();
            int newHeight = (int) Math.round(original.getHeight() * scaleFactor);

            // Height must be multiple of 8
            newHeight = ((newHeight + 7) / 8) * 8;

            // Filtering is on, so edges are smoothed before the threshold turns each pixel black
            // or white.
            Bitmap scaled = Bitmap.createScaledBitmap(original, printWidth, newHeight, true);

            // 3. Convert to monochrome bitmap and build GS v 0 command
            // Width in bytes = printWidth / 8 (must be rounded up)
            int bytesPerRow = (printWidth + 7) / 8;

            // Collects the whole job in memory so the connection is only touched once the image
            // has converted.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            baos.write(new byte[]{0x1B, 0x40});       // ESC @: reset the printer
            // The GS v 0 header that follows gives width in bytes and height in dots as
            // little-endian pairs; 48 bytes by 576 dots becomes 0x30 0x00 then 0x40 0x02.
            baos.write(new byte[]{0x1B, 0x61, 0x01}); // ESC a 1: center

            // GS v 0 header:  0x1D 0x76 0x30 0x00 xL xH yL yH
            baos.write(new byte[]{0x1D, 0x76, 0x30, 0x00});
            // xL xH (width in bytes)
            baos.write(new byte[]{
                    (byte) (bytesPerRow % 256),
                    (byte) (bytesPerRow / 256)
            });
            // yL yH (height in dots)
            baos.write(new byte[]{
                    (byte) (newHeight % 256),
                    (byte) (newHeight / 256)
            });

            // 4. Raster data: each pixel = 1 bit, 1 = black, 0 = white
            for (int y = 0; y < newHeight; y++) {
                // Each row is bytesPerRow bytes, with the leftmost pixel of each group of eight in
                // the most significant bit.
                for (int xByte = 0; xByte < bytesPerRow; xByte++) {
                    byte b = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int x = xByte * 8 + bit;
                        // Guards the padding bits of the last byte when the width is not a
                        // multiple of 8; those bits stay 0 and print white.
                        if (x < printWidth) {
                            int pixel = scaled.getPixel(x, y);
                            int r = Color.red(pixel);
                            int g = Color.green(pixel);
                            int bl = Color.blue(pixel);
                            // Perceived luminance threshold → black if dark
                            int gray = (int) (0.299 * r + 0.587 * g + 0.114 * bl);
                            // A transparent pixel shows the white paper beneath it
                            gray = 255 - (255 - gray) * Color.alpha(pixel) / 255;
                            // Threshold on the alpha-composited gray; opaque pure red gives 76 and
                            // prints, black at alpha 128 gives 127 and prints, black at alpha 64
                            // gives 191 and stays white.
                            if (gray < 175) {
                                // Sets bit 7 for the first pixel down to bit 0 for the eighth,
                                // matching the most-significant-bit-first layout.
                                b |= (0x80 >> bit);
                            }
                        }
                    }
                    // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the signed
                    // byte is written as-is.
                    baos.write(b);
                }
            }

            baos.write(new byte[]{0x1B, 0x64, 0x03}); // ESC d 3: feed 3 lines

            // The cut command is appended only when cut is explicitly true.
            if (cut != null && cut) {
                baos.write(new byte[]{0x1D, 0x56, 0x00}); // GS V 0: cut the paper
            }

            byte[] fullCommand = baos.toByteArray();

            // 5. Ensure socket is connected
            if (socket == null || !socket.isConnected() || outputStream == null
                    || (address != null && !address.isEmpty() && !address.equals(connectedAddress))) {
                // The reconnect target is the given address when non-null, otherwise the last
                // connected one; connectedAddress is updated to whichever is used.
                try { if (socket != null) socket.close(); } catch (Exception ignored) {}
                String targetAddr = address != null ? address : connectedAddress;
                if (targetAddr == null || targetAddr.isEmpty()) {
                    call.reject("الطابعة غير متصلة — يرجى ربطها أولاً");
                    return;
                }
                BluetoothAdapter adapter = getAdapter();
                BluetoothDevice device = adapter.getRemoteDevice(targetAddr);
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                outputStream = socket.getOutputStream();
                connectedAddress = targetAddr;
            }

            // 6. Send in 256-byte chunks with a short pause between them
            int offset = 0;
            // Same 256-byte chunking and 15 ms pacing as writeBase64.
            while (offset < fullCommand.length) {
                int chunkSize = Math.min(256, fullCommand.length - offset);
                outputStream.write(fullCommand, offset, chunkSize);
                outputStream.flush();
                try { Thread.sleep(15); } catch (InterruptedException ignored) {}
                offset += chunkSize;
            }

            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            // Image, encoding and socket failures all end here and leave the plugin disconnected.
            disconnectInternal();
            Log.e(TAG, "printRaster failed", e);
            call.reject("فشلت طباعة الملصق: " + e.getMessage());
        }
    }

    @PluginMethod
    public void printTSPLRaster(PluginCall call) {
        String imageB64 = call.getString("base64");
        // Label size defaults to 50 by 30 mm with a 2 mm gap and one copy.
        Double widthMm = call.getDouble("widthMm", 50.0);
        Double heightMm = call.getDouble("heightMm", 30.0);
        Double gapMm = call.getDouble("gapMm", 2.0);
        Integer qty = call.getInt("qty", 1);
        String address = call.getString("address");

        if (imageB64 == null || imageB64.isEmpty()) {
            call.reject("صورة الملصق فارغة");
            return;
        }

        try {
            String pureBase64 = imageB64.contains(",") ? imageB64.split(",")[1] : imageB64;
            byte[] imgBytes = Base64.decode(pureBase64, Base64.DEFAULT);
            Bitmap original = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);

            if (original == null) {
                call.reject("تعذر فك تشفير صورة الملصق");
                return;
            }

            // Scale image to fit label print area (Assume 8 dots/mm = 203 DPI)
            int printWidth = (int) Math.round(widthMm * 8);
            // At 8 dots per mm, 50 mm gives 400 dots across and 30 mm gives 240 rows.
            int newHeight = (int) Math.round(heightMm * 8);
            
            // TSPL requires width in bytes
            int bytesPerRow = (printWidth + 7) / 8;
            // Rounds the width up to whole bytes; e.g. 50.5 mm gives 404 dots, 51 bytes, then 408
            // dots, and the image is scaled to that width.
            printWidth = bytesPerRow * 8; // align to nearest byte
            
            // Width and height are set independently, so the image is stretched to fill the label
            // without keeping its aspect ratio.
            Bitmap scaled = Bitmap.createScaledBitmap(original, printWidth, newHeight, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // TSPL setup
            String setup = String.format(Locale.US, 
                "SIZE %.1f mm,%.1f mm\r\nGAP %.1f mm,0 mm\r\nDIRECTION 1\r\nCLS\r\n", 
                widthMm, heightMm, gapMm);
            // Locale.US keeps a decimal point in the %.1f values, and every command line ends in
            // CRLF.
            baos.write(setup.getBytes("US-ASCII"));

            // BITMAP command
            String bitmapHeader = String.format(Locale.US, 
                "BITMAP 0,0,%d,%d,0,", 
                bytesPerRow, newHeight);
            // The header ends with a comma, so the raw bitmap bytes follow it directly with no
            // separator.
            baos.write(bitmapHeader.getBytes("US-ASCII"));

            // Write pixel data row by row
            for (int y = 0; y < newHeight; y++) {
                for (int xByte = 0; xByte < bytesPerRow; xByte++) {
                    // Starts all white because a set bit prints nothing here; dark pixels clear
                    // their bit below.
                    int b = 0xFF;
                    for (int bit = 0; bit < 8; bit++) {
                        int x = xByte * 8 + bit;
                        if (x < printWidth) {
                            int pixel = scaled.getPixel(x, y);
                            int r = Color.red(pixel);
                            int g = Color.green(pixel);
                            int bl = Color.blue(pixel);
                            // Perceived luminance threshold → black if dark (TSPL prints a dot for a 0 bit)
                            int gray = (int) (0.299 * r + 0.587 * g + 0.114 * bl);
                            // A transparent pixel shows the white paper beneath it
                            gray = 255 - (255 - gray) * Color.alpha(pixel) / 255;
                            if (gray < 175) { // Threshold
                                // Clears the bit for this pixel, most significant bit first, so a
                                // 0 marks a printed dot.
                                b &= ~(0x80 >> bit);
                            }
                        }
                    }
                    baos.write(b);
                }
            }

            // Trailer formatted with the label quantity (at least 1)
            String printCmd = String.format(Locale.US, "\r\nPRINT %d\r\n", Math.max(1, qty != null ? qty : 1));
            // Writes the PRINT line after the bitmap data; e.g. qty 3 gives PRINT 3.
            baos.write(printCmd.getBytes("US-ASCII"));

            byte[] fullCommand = baos.toByteArray();

            // Ensure target address is connected
            if (socket == null || !socket.isConnected() || outputStream == null
                    || (address != null && !address.isEmpty() && !address.equals(connectedAddress))) {
                // Same reconnect rule as printRaster, switching to the given address or reopening
                // the last one.
                try { if (socket != null) socket.close(); } catch (Exception ignored) {}
                String targetAddr = address != null ? address : connectedAddress;
                if (targetAddr == null || targetAddr.isEmpty()) {
                    call.reject("الطابعة غير متصلة — يرجى ربطها أولاً");
                    return;
                }
                BluetoothAdapter adapter = getAdapter();
                BluetoothDevice device = adapter.getRemoteDevice(targetAddr);
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                outputStream = socket.getOutputStream();
                connectedAddress = targetAddr;
            }

            // Send to printer in chunks
            int offset = 0;
            // Same 256-byte chunks with a flush and 15 ms pause each.
            while (offset < fullCommand.length) {
                int chunkSize = Math.min(256, fullCommand.length - offset);
                outputStream.write(fullCommand, offset, chunkSize);
                outputStream.flush();
                try { Thread.sleep(15); } catch (InterruptedException ignored) {}
                offset += chunkSize;
            }

            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            // Any failure drops the connection so a later call reconnects from scratch.
            disconnectInternal();
            Log.e(TAG, "printTSPLRaster failed", e);
            call.reject("فشلت طباعة الملصق: " + e.getMessage());
        }
    }
}
