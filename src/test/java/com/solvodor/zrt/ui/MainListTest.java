/*
 * Robolectric tests of the main screen: the bell list rows and their buttons, pull-to-refresh of
 * online state, the in-memory bell store, drawer navigation between the three main fragments,
 * adding a bell from a scanned QR share code, and how the battery icon is drawn. Each test seeds
 * bells in the IotcManager database or through addBell, then starts MainActivity with startMain,
 * which also runs the work it posts. The tests then drive views through the helpers and check
 * either view contents or the next Intent the activity started. Real view animations and draw
 * traversals are switched on around every test, so settle, which runs a second of main-looper
 * time, really moves the drawer and the refresh spinner to their end. The list and row helpers
 * force a measure and layout before reading view holders, because without it a changed adapter has
 * no holders yet for its positions.
 */
package com.solvodor.zrt.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.IotcManager;
import com.solvodor.zrt.AppTestCase;
import com.solvodor.zrt.R;
import com.solvodor.zrt.data.manager.BellDataManager;
import com.solvodor.zrt.ui.activity.BellSettingsActivity;
import com.solvodor.zrt.ui.activity.CommonSettingsActivity;
import com.solvodor.zrt.ui.activity.HelpActivity;
import com.solvodor.zrt.ui.activity.LiveVideoFullActivity;
import com.solvodor.zrt.ui.activity.MainActivity;
import com.solvodor.zrt.util.ShareCodec;
import com.solvodor.zrt.widget.PowerIconView;
import com.solvodor.zrt.zxing.activity.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer and the refresh spinner move by view animations, which advance as frames are drawn. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainListTest extends AppTestCase {

    @Before
    public void drawRealFrames() {
        // Both flags are static on ShadowView, so they stay set for later tests in the process
        // unless they are turned off again in the @After method.
        ShadowView.setUseRealViewAnimations(true);
        ShadowView.setUseRealDrawTraversals(true);
    }

    @After
    public void stopRealFrames() {
        // Restores the default so that other test classes run with Robolectric's stubbed
        // animations again.
        ShadowView.setUseRealViewAnimations(false);
        ShadowView.setUseRealDrawTraversals(false);
    }

    @Test
    public void bellListRows() throws Exception {
        // The first bell gets a name, three notifications, a PirMotion whose first argument is 1
        // and a BellInfo whose third argument is 86; the checks below expect the motion icon shown
        // and a battery level of 86 for it.
        CameraDevice named = IotcManager.newDevice(ONLINE_UID);
        named.setName("Front door");
        named.setNotificationCount(3);
        named.setPirMotion(new CameraDevice.PirMotion(1, 70));
        named.setBellInfo(new CameraDevice.BellInfo("m", "h", 86));
        IotcManager.getDatabase().saveDevice(named);
        CameraDevice plain = IotcManager.newDevice(OFFLINE_UID);
        // A first PirMotion argument of 0 is expected to leave this row's motion icon GONE.
        plain.setPirMotion(new CameraDevice.PirMotion(0, 40));
        IotcManager.getDatabase().saveDevice(plain);
        // Thumbnails are read from cache/thumb/<uid>.jpg, so only the first bell gets a file and
        // the second row's image must stay empty.
        File thumbs = new File(RuntimeEnvironment.getApplication().getCacheDir(), "thumb");
        thumbs.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(thumbs, ONLINE_UID + ".jpg"))) {
            // A blank 64x48 bitmap compressed as JPEG at quality 90; only a decodable file is
            // needed, not its content.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        MainActivity activity = startMain();
        final View first = row(activity, 0);
        View second = row(activity, 1);
        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertEquals("Front door", text(first, R.id.id_name_tv));
        // Rows start with the offline text even for a named bell, because no refresh has run yet.
        assertEquals(activity.getString(R.string.offline), text(first, R.id.id_offline_tv));
        assertEquals("3", text(first, R.id.id_message_tv));
        assertEquals(View.VISIBLE, first.findViewById(R.id.id_motion_iv).getVisibility());
        // Read by reflection from PowerIconView's private level field and compared with the 86
        // passed in BellInfo, with no tolerance.
        assertEquals(86f, batteryLevel(first), 0f);
        // With no name set, the row shows the uid in the name field, and a zero notification count
        // is still printed as "0".
        assertEquals(OFFLINE_UID, text(second, R.id.id_name_tv));
        assertEquals("0", text(second, R.id.id_message_tv));
        assertEquals(View.GONE, second.findViewById(R.id.id_motion_iv).getVisibility());
        // The thumbnail loads asynchronously, so the test polls with waitFor instead of checking
        // it at once.
        waitFor("thumbnail", () -> ((ImageView) first.findViewById(R.id.id_thumb_iv)).getDrawable() != null);
        assertNull(((ImageView) second.findViewById(R.id.id_thumb_iv)).getDrawable());

        // Each click must start its screen with the row's uid as the "uid" extra, and
        // assertStarted takes the started intents in order.
        first.findViewById(R.id.id_setting_iv).performClick();
        assertStarted(activity, BellSettingsActivity.class, ONLINE_UID);
        second.findViewById(R.id.iv_video_play).performClick();
        assertStarted(activity, LiveVideoFullActivity.class, OFFLINE_UID);
    }

    @Test
    public void refreshOnlineState() throws Exception {
        // Three bells in this order, so rows 0, 1 and 2 match the ONLINE, ASLEEP and OFFLINE uids.
        addBell(ONLINE_UID);
        addBell(ASLEEP_UID);
        addBell(OFFLINE_UID);
        final MainActivity activity = startMain();
        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.id_fragment_refresh_srl);
        final String online = activity.getString(R.string.online);
        final String offline = activity.getString(R.string.offline);
        // Before the pull every row shows offline.
        assertEquals(offline, text(row(activity, 0), R.id.id_offline_tv));

        pullDown(refresh);
        // Waits for both the new text and the spinner to stop, so the remaining rows are read
        // after the whole refresh is done; the asleep bell is expected to count as online.
        waitFor("rows redrawn", () -> online.equals(text(row(activity, 0), R.id.id_offline_tv)) && !refresh.isRefreshing());
        assertEquals(online, text(row(activity, 1), R.id.id_offline_tv));
        assertEquals(offline, text(row(activity, 2), R.id.id_offline_tv));
    }

    /** The list's store: a saved bell replaces the one with its uid, else it is appended; a reload takes the DB rows. */
    @Test
    public void bellListStore() {
        BellDataManager manager = BellDataManager.getInstance();
        CameraDevice online = IotcManager.newDevice(ONLINE_UID);
        CameraDevice asleep = IotcManager.newDevice(ASLEEP_UID);
        manager.saveBell(online);
        manager.saveBell(asleep);
        // A null bell is ignored, so the list keeps exactly the two saved bells.
        manager.saveBell(null);
        assertEquals(Arrays.asList(online, asleep), manager.getBells());

        CameraDevice renamed = IotcManager.newDevice(ONLINE_UID);
        renamed.setName("Front door");
        // Same uid as the first entry, so the renamed device takes index 0 and the list keeps its
        // length of two.
        manager.saveBell(renamed);
        assertEquals(Arrays.asList(renamed, asleep), manager.getBells());
        // memory only, until a reload takes the DB rows
        assertNull(IotcManager.getDatabase().findDevice(ONLINE_UID));
        // Only the asleep bell is written to the DB, so the reload leaves a list of one whose uid
        // is ASLEEP_UID.
        IotcManager.getDatabase().saveDevice(asleep);
        manager.reloadBells();
        assertEquals(1, manager.getBells().size());
        assertEquals(ASLEEP_UID, manager.getBells().get(0).getUid());
    }

    @Test
    public void navigationDrawer() throws Exception {
        // External storage is reported as mounted before the activity starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        addBell(ONLINE_UID);
        MainActivity activity = startMain();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.id_activity_main_drawerLayout);

        // Fragment indices follow the tags main_fragment_0, 1 and 2: 0 is the bell list, 1 is the
        // messages fragment opened by id_message, and 2 is the one opened by id_files.
        fromDrawer(activity, R.id.id_message);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertShown(activity, 1);
        fromDrawer(activity, R.id.id_files);
        assertShown(activity, 2);
        // Settings and help are separate activities started with no uid extra, so the main
        // fragment shown underneath does not change.
        fromDrawer(activity, R.id.id_settings);
        assertStarted(activity, CommonSettingsActivity.class, null);
        // Coming back must leave the drawer closed and the files fragment (index 2) still shown.
        activity.onBackPressed();
        settle();
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertShown(activity, 2);
        fromDrawer(activity, R.id.id_help);
        assertStarted(activity, HelpActivity.class, null);
        fromDrawer(activity, R.id.id_main);
        assertShown(activity, 0);
        fromDrawer(activity, R.id.id_files);

        // Back from a fragment other than the list returns to fragment 0 without finishing; only a
        // second back, from the list, finishes the activity.
        activity.onBackPressed();
        settle();
        assertShown(activity, 0);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addBellByQrShareCode() throws Exception {
        addBell(ONLINE_UID);
        final MainActivity activity = startMain();
        ShadowActivity main = shadowOf(activity);

        // Denied: nothing opens
        chooseQrOption(activity);
        answerCameraPermission(main, PackageManager.PERMISSION_DENIED);
        assertNull(main.getNextStartedActivity());

        chooseQrOption(activity);
        // The permission is granted on the application shadow as well as in the dialog result, so
        // any later permission check agrees with the answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answerCameraPermission(main, PackageManager.PERMISSION_GRANTED);
        Intent scan = main.getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

        // A back-facing camera has to be registered under id 0 before CaptureActivity opens a
        // camera.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        SurfaceView preview = (SurfaceView) capture.findViewById(R.id.id_capture_preview);
        SurfaceHolder holder = preview.getHolder();
        // The fake surface holder does not call its callbacks by itself, so surfaceCreated is sent
        // by hand to let the capture screen start its camera.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The open camera is read from CaptureActivity's private camera field, so that a preview
        // frame can be pushed into it.
        Field cameraField = CaptureActivity.class.getDeclaredField("camera");
        cameraField.setAccessible(true);
        Camera camera = (Camera) cameraField.get(capture);
        // The frame is built at the camera's own preview size, so its byte count matches what the
        // preview callback expects for width x height NV21.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The share code carries the asleep bell's uid together with a username and a password,
        // which are then expected on the saved device.
        shadowOf(camera).invokePreviewCallback(qrFrame(ShareCodec.encodeShare(ASLEEP_UID, "admin", "secret7"), size.width, size.height));
        // Decoding happens off the test thread, so the test polls until the capture screen
        // finishes.
        waitFor("scan result", () -> capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

        // Delivers the capture result to the main activity as a return from that started intent,
        // and idle then runs whatever the activity posted.
        main.receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        CameraDevice saved = IotcManager.getDatabase().findDevice(ASLEEP_UID);
        assertEquals("admin", saved.getUsername());
        assertEquals("secret7", saved.getPassword());
        // The new bell is appended after the existing one, so it appears as row 1 of 2.
        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertEquals(ASLEEP_UID, text(row(activity, 1), R.id.id_name_tv));
    }

    private static MainActivity startMain() {
        // setup() drives create, start, resume and visible; the idle that follows runs work posted
        // to the main looper, such as loading the list.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView list(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.id_fragment_main_rv);
        // rows are laid out on the next frame after a change
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list;
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.id_fragment_main_rv);
        // Scrolls first so the row at that position is bound even if it lies off screen; otherwise
        // findViewHolderForAdapterPosition returns null and .itemView throws.
        list.scrollToPosition(position);
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        // The id must belong to a TextView in that row, or the cast fails.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static float batteryLevel(View row) throws Exception {
        // The level field must be a float, or getFloat throws.
        Field level = PowerIconView.class.getDeclaredField("level");
        level.setAccessible(true);
        return level.getFloat(row.findViewById(R.id.id_battery_iv));
    }

    private static void assertStarted(Activity activity, Class<?> screen, String uid) {
        // Takes the next intent from the shadow's queue, so calls must follow the order in which
        // screens were started; with no extra, getStringExtra gives null, which matches a null
        // uid.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        assertEquals(uid, started.getStringExtra("uid"));
    }

    private static void assertShown(MainActivity activity, int index) {
        // Checks all three tags, so exactly the wanted fragment is visible; a tag with no fragment
        // counts as not visible.
        for (int i = 0; i < 3; i++) {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("main_fragment_" + i);
            assertEquals("fragment " + i, i == index, fragment != null && fragment.isVisible());
        }
    }

    /** Opens the drawer with the menu icon and taps one of its rows. */
    private static void fromDrawer(Activity activity, int rowId) {
        activity.findViewById(R.id.id_main_menu_iv).performClick();
        // Lets the open animation finish, or isDrawerOpen would still be false.
        settle();
        assertTrue(((DrawerLayout) activity.findViewById(R.id.id_activity_main_drawerLayout)).isDrawerOpen(Gravity.START));
        activity.findViewById(rowId).performClick();
        // Lets the row's action run and the drawer finish closing before the caller checks.
        settle();
    }

    /** Runs a second of frames, so animations reach their end. */
    private static void settle() {
        // Advances the main looper's clock by one second and runs everything that comes due,
        // including animation frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void chooseQrOption(Activity activity) {
        activity.findViewById(R.id.id_main_options_iv).performClick();
        // The options icon shows a popup, and the latest popup window is the one searched for the
        // QR entry.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.id_pop_qr).performClick();
    }

    /** Answers the permission dialog the activity opened, as the system does. */
    private static void answerCameraPermission(ShadowActivity activity, int result) {
        // A permission request shows up as a started activity with ACTION_REQUEST_PERMISSIONS, and
        // it must ask for CAMERA first.
        Intent dialog = activity.getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, dialog.getAction());
        assertEquals(Manifest.permission.CAMERA, activity.getLastRequestedPermission().requestedPermissions[0]);
        // The answer goes back as that request's result, with one name and one result at index 0,
        // which the activity turns into its permission callback.
        activity.receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    }

    /** Drags a finger down the list from its top, as a pull to refresh. */
    private static void pullDown(View view) {
        // Every event shares the same down time; the moves follow at 20 ms steps (20, 40, 60, 80,
        // 100 ms) and the up comes at 200 ms.
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // The y values grow from 10 to 500, a 490 px drag in widening steps, which is enough to
        // trigger the refresh.
        int[] ys = {10, 40, 120, 250, 400, 500};
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, ys[0], 0));
        for (int i = 1; i < ys.length; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x, ys[i], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, ys[ys.length - 1], 0));
        // Runs a second of frames so the spinner animates and the refresh work posted by the
        // gesture runs.
        settle();
    }

    /** An NV21 camera frame showing the QR code of text on white. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        // Leaves a 20 px white margin on each side of the shorter dimension; at 640x480, for
        // example, side is 440 and the code covers x and y from 20 to 459.
        int side = Math.min(width, height) - 40;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 is a full-size luminance plane of width*height bytes followed by interleaved chroma
        // at a quarter of that for each of the two channels, so 3/2 in all; 640x480 gives 460800
        // bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // 255 makes every luminance byte white; the chroma bytes are filled the same way and are
        // not drawn into afterwards.
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) {
                    // Dark modules are written into the luminance plane only, shifted by the 20 px
                    // margin in both directions.
                    frame[(y + 20) * width + x + 20] = 0;
                }
            }
        }
        return frame;
    }

    /** The battery's terminal runs straight down its right side to three quarters of the height. */
    @Test
    public void batteryTerminalShape() {
        PowerIconView icon = new PowerIconView(RuntimeEnvironment.getApplication());
        // The icon is laid out at 700x400 without a measure pass and drawn into a bitmap of the
        // same size.
        icon.layout(0, 0, 700, 400);
        Bitmap bitmap = Bitmap.createBitmap(700, 400, Bitmap.Config.ARGB_8888);
        icon.draw(new Canvas(bitmap));
        // The point lies 10 px from the right edge at 280 px, which is 70% of the 400 px height
        // and so above the three-quarter mark of 300 px, where the terminal must still be drawn in
        // white.
        assertEquals(Color.WHITE, bitmap.getPixel(690, 280));
    }

    @Test
    public void drawerAfterRecreation() throws Exception {
        addBell(ONLINE_UID);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // recreate destroys the activity and builds a new one, and main.get() then returns the new
        // instance, so the drawer is used on the rebuilt screen.
        main.recreate();
        settle();
        fromDrawer(main.get(), R.id.id_message);
        assertShown(main.get(), 1);
    }
}
