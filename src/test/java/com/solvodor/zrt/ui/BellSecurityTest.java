/*
 * Covers three screens under Robolectric: sharing a bell as a QR code, changing its device
 * password, and changing its Wi-Fi, with SimDoorbells reporting the device side. shareBell reads
 * the rendered QR bitmap back through ZXing and ShareCodec into a uid, account and password.
 * changeDevicePassword walks the form's validation toasts, then tries a wrong current password and
 * a right one, checking SimDoorbells, BellDataManager and the database each time. changeBellWifi
 * supplies preset scan results, picks a network from the popup list, and saves once with the
 * device offline and once online. It finally checks that destroying the screen stops its scan
 * executor.
 */
package com.solvodor.zrt.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.IotcManager;
import com.solvodor.zrt.AppTestCase;
import com.solvodor.zrt.R;
import com.solvodor.zrt.data.bean.ShareObject;
import com.solvodor.zrt.data.manager.BellDataManager;
import com.solvodor.zrt.ui.activity.ChangePasswordActivity;
import com.solvodor.zrt.ui.activity.ChangeWifiActivity;
import com.solvodor.zrt.ui.activity.ShareBellActivity;
import com.solvodor.zrt.util.ShareCodec;
import com.tutk.IOTC.SimDoorbells;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7 (share a bell), 11 (change device password), 12 (change the bell's Wi-Fi). */
public class BellSecurityTest extends AppTestCase {

    @Test
    public void shareBell() throws Exception {
        CameraDevice bell = addBell(ONLINE_UID);
        // The password is set on the object addBell returned, with no separate save, before the
        // share screen is built.
        bell.setPassword("s3cret");
        final ImageView qr = Robolectric.buildActivity(ShareBellActivity.class, withUid(ShareBellActivity.class, ONLINE_UID))
                .setup().get().findViewById(R.id.id_qr_iv);
        waitFor("QR image", () -> qr.getDrawable() != null);

        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // The QR image must be 400 by 400, and the pixel buffer and RGBLuminanceSource below use
        // the same size, so a change has to be made in all three places.
        assertEquals(400, bitmap.getWidth());
        assertEquals(400, bitmap.getHeight());
        int[] pixels = new int[400 * 400];
        bitmap.getPixels(pixels, 0, 400, 0, 0, 400, 400);
        // ZXing turns the pixels back into the encoded text, which ShareCodec decodes into a
        // ShareObject whose account is expected to be admin.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(400, 400, pixels)))).getText();
        ShareObject share = ShareCodec.decodeShare(text);
        assertEquals(ONLINE_UID, share.getUid());
        assertEquals("admin", share.getAccount());
        assertEquals("s3cret", share.getPwd());
    }

    @Test
    public void changeDevicePassword() throws Exception {
        addBell(ONLINE_UID);
        ChangePasswordActivity activity = Robolectric.buildActivity(ChangePasswordActivity.class,
                withUid(ChangePasswordActivity.class, ONLINE_UID).putExtra("connected", true)).setup().get();

        // Validation runs in this order: empty current password, then empty new password, then a
        // confirmation that differs. Each is answered only by a toast.
        submitPassword(activity, "", "", "");
        assertEquals(activity.getString(R.string.current_password_is_empty), ShadowToast.getTextOfLatestToast());
        submitPassword(activity, "888888", "", "");
        assertEquals(activity.getString(R.string.please_input_a_new_password), ShadowToast.getTextOfLatestToast());
        submitPassword(activity, "888888", "n3wpass", "n3wpasz");
        assertEquals(activity.getString(R.string.new_pwd_is_not_same), ShadowToast.getTextOfLatestToast());
        // None of the failed validations may open a progress dialog, so no dialog has been shown
        // up to this point.
        assertNull("no progress left up", ShadowDialog.getLatestDialog());

        // 000000 is not the current password 888888, so the change fails, neither SimDoorbells nor
        // BellDataManager changes, and the screen stays open for another try.
        submitPassword(activity, "000000", "n3wpass", "n3wpass");
        waitForToast(activity.getString(R.string.change_password_fail));
        assertEquals("888888", SimDoorbells.getPassword(ONLINE_UID));
        assertEquals("888888", BellDataManager.getInstance().getBellByUid(ONLINE_UID).getPassword());
        assertFalse(activity.isFinishing());

        // With the right current password, both the device and the database hold n3wpass
        // afterwards and the screen finishes.
        submitPassword(activity, "888888", "n3wpass", "n3wpass");
        waitForToast(activity.getString(R.string.change_password_success));
        assertTrue(activity.isFinishing());
        assertEquals("n3wpass", SimDoorbells.getPassword(ONLINE_UID));
        assertEquals("n3wpass", IotcManager.getDatabase().findDevice(ONLINE_UID).getPassword());
    }

    @Test
    public void changeBellWifi() throws Exception {
        addBell(ONLINE_UID);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Four scan results: two Attic entries on 2.4 GHz channels, Attic-5G at 5180 MHz, and
        // Porch. The picker is expected to list only Attic once and Porch, so the duplicate SSID
        // collapses and Attic-5G does not appear.
        shadowOf(wifi).setScanResults(Arrays.asList(
                scan("Attic", "00:00:00:00:00:01", 2437),
                scan("Attic", "00:00:00:00:00:02", 2412),
                scan("Attic-5G", "00:00:00:00:00:03", 5180),
                scan("Porch", "00:00:00:00:00:04", 2462)));
        ChangeWifiActivity activity = Robolectric.buildActivity(ChangeWifiActivity.class,
                withUid(ChangeWifiActivity.class, ONLINE_UID).putExtra("connected", true)).setup().get();

        // The drop arrow opens a popup window. The application shadow's latest popup is that
        // picker, and its list fills later.
        activity.findViewById(R.id.iv_wifi_drop).performClick();
        final ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.id_listView);
        // The wait ends at two or more rows and the next line demands exactly two, so an extra row
        // already present fails the test.
        waitFor("scan list", () -> list.getAdapter().getCount() >= 2);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Attic", list.getAdapter().getItem(0).toString());
        assertEquals("Porch", list.getAdapter().getItem(1).toString());
        // Clicking row 1 copies Porch into the SSID field.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("Porch", ((TextView) activity.findViewById(R.id.et_ssid)).getText().toString());
        ((TextView) activity.findViewById(R.id.et_pass)).setText("porch-pass");

        // With the device offline the save fails with a toast and the screen stays. Once it is
        // online again, the same form succeeds and the device holds the new SSID and password.
        SimDoorbells.setState(ONLINE_UID, SimDoorbells.OFFLINE);
        activity.findViewById(R.id.save_button).performClick();
        waitForToast(activity.getString(R.string.change_wifi_failed));
        assertFalse(activity.isFinishing());

        SimDoorbells.setState(ONLINE_UID, SimDoorbells.ONLINE);
        activity.findViewById(R.id.save_button).performClick();
        waitForToast(activity.getString(R.string.change_wifi_success));
        assertTrue(activity.isFinishing());
        assertEquals("Porch", SimDoorbells.getWifiSsid(ONLINE_UID));
        assertEquals("porch-pass", SimDoorbells.getWifiPassword(ONLINE_UID));

        // leaving while the picker is open ends the scan polling
        ActivityController<ChangeWifiActivity> left = Robolectric.buildActivity(ChangeWifiActivity.class,
                withUid(ChangeWifiActivity.class, ONLINE_UID)).setup();
        left.get().findViewById(R.id.iv_wifi_drop).performClick();
        // The executor is taken by reflection from a field named executor. Destroying the activity
        // must shut it down, so awaitTermination has to return true within 5 seconds.
        ExecutorService scan = ReflectionHelpers.getField(left.get(), "executor");
        left.pause().stop().destroy();
        assertTrue(scan.awaitTermination(5, TimeUnit.SECONDS));
    }

    private static Intent withUid(Class<?> screen, String uid) {
        // Only the uid extra is set; callers add connected where a screen needs it.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("uid", uid);
    }

    private static void submitPassword(ChangePasswordActivity activity, String current, String fresh, String confirm) {
        ((TextView) activity.findViewById(R.id.et_current_pass)).setText(current);
        ((TextView) activity.findViewById(R.id.et_new_pass)).setText(fresh);
        ((TextView) activity.findViewById(R.id.et_confirm_pass)).setText(confirm);
        // All three fields are overwritten before save is pressed, so each call replaces any
        // earlier input.
        activity.findViewById(R.id.save_password_button).performClick();
    }

    private static void waitForToast(final String text) throws Exception {
        // Clearing the recorded toasts first stops an earlier toast with the same text from
        // satisfying the wait; only a toast shown after this call counts.
        ShadowToast.reset();
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static ScanResult scan(String ssid, String bssid, int frequency) {
        // Every result shares the same capability string and a signal of -50, so only SSID, BSSID
        // and frequency differ between them.
        return ShadowScanResult.newInstance(ssid, bssid, "[WPA2-PSK-CCMP]", -50, frequency);
    }
}
