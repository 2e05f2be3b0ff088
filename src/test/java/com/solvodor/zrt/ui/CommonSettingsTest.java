/*
 * Tests the settings and help screens, each reached by tapping a row in the main screen's drawer.
 * The settings test first stores one message so that clearing the cache has something to delete.
 * It then checks that the notification switch keeps its state on a fresh screen, that cancel and
 * OK in the clear-cache dialog keep or delete messages, and that the ringtone row opens the
 * picker. The help test checks the version label and the build details shown on a long press.
 */
package com.solvodor.zrt.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.Switch;
import android.widget.TextView;

import com.solvodor.lib.IotcManager;
import com.solvodor.lib.db.Message;
import com.solvodor.zrt.AppTestCase;
import com.solvodor.zrt.R;
import com.solvodor.zrt.push.PushHelper;
import com.solvodor.zrt.ui.activity.CommonSettingsActivity;
import com.solvodor.zrt.ui.activity.HelpActivity;
import com.solvodor.zrt.ui.activity.MainActivity;
import com.solvodor.zrt.ui.activity.RingtoneActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CommonSettingsTest extends AppTestCase {

    @Test
    public void commonSettings() {
        // One stored message, so the cache clear can be seen going from 1 message to 0.
        Message message = new Message();
        message.setUid(ONLINE_UID);
        IotcManager.getDatabase().insertMessage(message);
        Intent intent = fromDrawer(R.id.id_settings);
        assertEquals(CommonSettingsActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the screen through create, start and resume, so the views are ready to
        // tap.
        Activity settings = Robolectric.buildActivity(CommonSettingsActivity.class, intent).setup().get();

        Switch allow = settings.findViewById(R.id.id_disturb_switch);
        // The switch starts checked, so notifications are allowed until the user turns them off.
        assertTrue(allow.isChecked());
        allow.performClick();
        assertFalse(PushHelper.isNotificationAllowed());
        // A second, new screen reads the switch again, which proves the choice was stored and not
        // only held by the first view.
        Activity again = Robolectric.buildActivity(CommonSettingsActivity.class, intent).setup().get();
        assertFalse(((Switch) again.findViewById(R.id.id_disturb_switch)).isChecked());

        // clear cache asks first: cancel keeps the messages, OK deletes them
        settings.findViewById(R.id.id_settings_clear_rl).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, IotcManager.getDatabase().queryMessages(null, null).size());
        settings.findViewById(R.id.id_settings_clear_rl).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work queued by the OK button, so the dismissal and deletion have
        // finished before the checks.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertTrue(IotcManager.getDatabase().queryMessages(null, null).isEmpty());

        settings.findViewById(R.id.id_settings_ringtone_rl).performClick();
        assertEquals(RingtoneActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void help() {
        Intent intent = fromDrawer(R.id.id_help);
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();

        TextView version = help.findViewById(R.id.id_version);
        // Only the version name is shown on screen.
        assertEquals("1.0.0", version.getText().toString());
        assertTrue(version.performLongClick());
        // The long-press toast adds the version code, the build type, the device model, the
        // Android release and the API level, in exactly this layout with one newline.
        assertEquals("1.0.0 (1) release\n" + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")", ShadowToast.getTextOfLatestToast());
    }

    /** Starts the app, opens the drawer, taps the row and returns the screen it starts. */
    private static Intent fromDrawer(int rowId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Discards the activity that MainActivity starts on launch, so the return value below is
        // the one the drawer row starts.
        shadowOf(main).getNextStartedActivity();
        // The menu icon opens the drawer. The row is clicked only after that.
        main.findViewById(R.id.id_main_menu_iv).performClick();
        main.findViewById(rowId).performClick();
        return shadowOf(main).getNextStartedActivity();
    }
}
