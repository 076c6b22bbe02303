package com.welmedex.pos;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BluetoothClassicPrinterTest {
    private static final String PRINTER = "66:55:44:33:22:11";
    /** Each row of halfBlackPng() at 8 dots, its left half black: ESC/POS prints a dot for a 1 bit, TSPL for a 0. */
    private static final String ROWS = "\u00f0".repeat(8), TSPL_ROWS = "\u000f".repeat(8);

    /** A 32x20 PNG, its left half black and its right half transparent: 8 dots wide it is 5 rows, rounded up to 8. */
    private static String halfBlackPng() throws Exception {
        BufferedImage image = new BufferedImage(32, 20, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.BLACK);
        graphics.fillRect(0, 0, 16, 20);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    private static String data(JSObject answer) {
        return answer.getJSObject("data").toString();
    }

    private static String rejection(JSObject answer) {
        return answer.getJSObject("error").getString("message");
    }

    @Test
    public void listsPairedPrintersWithTheFallbackName() throws Exception {
        PosPage page = PosPage.start();
        page.pair(PRINTER, "XP-58");
        page.pair("11:22:33:44:55:66", null);
        assertEquals("{\"devices\":["
                + "{\"name\":\"XP-58\",\"address\":\"" + PRINTER + "\",\"deviceId\":\"" + PRINTER + "\",\"type\":0},"
                + "{\"name\":\"طابعة غير معروفة\",\"address\":\"11:22:33:44:55:66\",\"deviceId\":\"11:22:33:44:55:66\",\"type\":0}]}",
                data(page.call("getPairedDevices", "{}")));
    }

    @Test
    public void refusedBluetoothPermissionIsAskedForAndRejectsTheList() throws Exception {
        PosPage page = PosPage.start();
        page.pair(PRINTER, "XP-58");
        shadowOf(page.activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertTrue(rejection(page.call("getPairedDevices", "{}")).startsWith("يرجى منح صلاحية البلوتوث للتطبيق"));
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(page.activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void connectsByDeviceIdAndReportsTheConnection() throws Exception {
        PosPage page = PosPage.start();
        page.pair(PRINTER, "XP-58");
        assertEquals("{\"success\":true,\"name\":\"XP-58\",\"address\":\"" + PRINTER + "\"}",
                data(page.call("connect", "{\"deviceId\":\"" + PRINTER + "\"}")));
        assertEquals("{\"connected\":true,\"address\":\"" + PRINTER + "\"}", data(page.call("isConnected", "{}")));
    }

    @Test
    public void writesBase64BytesToThePrinterThenDisconnects() throws Exception {
        PosPage page = PosPage.start();
        byte[] bytes = new byte[600];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        String options = new JSObject().put("data", Base64.getEncoder().encodeToString(bytes)).put("address", PRINTER).toString();
        assertEquals("{\"success\":true}", data(page.call("writeBase64", options)));
        assertArrayEquals(bytes, page.printed.toByteArray());
        assertEquals("{\"success\":true}", data(page.call("disconnect", "{}")));
        assertEquals("{\"connected\":false}", data(page.call("isConnected", "{}")));
    }

    @Test
    public void printsAnImageAsAGsV0RasterAndCutsOnlyWhenAsked() throws Exception {
        PosPage page = PosPage.start();
        String png = halfBlackPng();
        page.call("printRaster", new JSObject().put("base64", png).put("width", 8).put("address", PRINTER).toString());
        page.call("printRaster", new JSObject().put("base64", "data:image/png;base64," + png).put("width", 8).put("cut", true).toString());
        String raster = "\u001b@\u001ba\u0001\u001dv0\u0000\u0001\u0000\u0008\u0000" + ROWS + "\u001bd\u0003";
        assertEquals(raster + raster + "\u001dV\u0000", new String(page.printed.toByteArray(), ISO_8859_1));
    }

    @Test
    public void printsAnImageAsATsplLabelWithTheQuantity() throws Exception {
        PosPage page = PosPage.start();
        page.call("printTSPLRaster", new JSObject().put("base64", halfBlackPng()).put("widthMm", 1).put("heightMm", 1)
                .put("gapMm", 2).put("qty", 2).put("address", PRINTER).toString());
        assertEquals("SIZE 1.0 mm,1.0 mm\r\nGAP 2.0 mm,0 mm\r\nDIRECTION 1\r\nCLS\r\nBITMAP 0,0,1,8,0," + TSPL_ROWS + "\r\nPRINT 2\r\n",
                new String(page.printed.toByteArray(), ISO_8859_1));
    }

    @Test
    public void printsOnTheGivenPrinterAndClosesTheOneConnectedBefore() throws Exception {
        PosPage page = PosPage.start();
        String other = "11:22:33:44:55:66";
        page.call("connect", "{\"address\":\"" + PRINTER + "\"}");
        BluetoothSocket before = PosPage.socket();
        ShadowBluetoothDevice.reset();
        page.call("writeBase64", new JSObject().put("data", "AQI=").put("address", other).toString());
        assertFalse(before.isConnected());
        assertEquals(2, shadowOf(PosPage.socket()).getOutputStreamSink().available());
        assertEquals("{\"connected\":true,\"address\":\"" + other + "\"}", data(page.call("isConnected", "{}")));
        before = PosPage.socket();
        ShadowBluetoothDevice.reset();
        page.call("printRaster", new JSObject().put("base64", halfBlackPng()).put("width", 8).put("address", PRINTER).toString());
        assertFalse(before.isConnected());
        assertEquals(2 + 3 + 8 + 8 + 3, shadowOf(PosPage.socket()).getOutputStreamSink().available()); // ESC @, ESC a, GS v 0, rows, ESC d
    }

    @Test
    public void rejectsAnEmptyAddressDataOrImageAndAnUndecodableImage() throws Exception {
        PosPage page = PosPage.start();
        assertEquals("عنوان الطابعة (MAC Address) مطلوب", rejection(page.call("connect", "{\"address\":\"\"}")));
        assertEquals("البيانات المطلوبة للطباعة فارغة", rejection(page.call("writeBase64", "{}")));
        assertEquals("صورة الملصق أو الفاتورة فارغة", rejection(page.call("printRaster", "{}")));
        assertEquals("صورة الملصق فارغة", rejection(page.call("printTSPLRaster", "{\"base64\":\"\"}")));
        assertEquals("تعذر فك تشفير صورة الملصق", rejection(page.call("printRaster", "{\"base64\":\"bm90IGFuIGltYWdl\"}")));
    }

    @Test
    public void rejectsWhenNoPrinterCanBeReached() throws Exception {
        PosPage page = PosPage.start();
        assertEquals("الطابعة غير متصلة", rejection(page.call("writeBase64", "{\"data\":\"AQI=\"}")));
        assertEquals("الطابعة غير متصلة — يرجى ربطها أولاً",
                rejection(page.call("printRaster", new JSObject().put("base64", halfBlackPng()).toString())));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("يرجى تشغيل البلوتوث على الهاتف أولاً", rejection(page.call("connect", "{\"address\":\"" + PRINTER + "\"}")));
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("البلوتوث غير متوفر على هذا الجهاز", rejection(page.call("getPairedDevices", "{}")));
    }
}
