/*
 * Tests the messages fragment of the main activity: the list order, filtering by message type and
 * by device through popup selectors, picking up new rows on refresh, and the type choices after
 * the fragment's view is rebuilt. store writes messages straight into the IotcManager database,
 * and openMessages reaches the fragment through the drawer. rows binds every adapter position into
 * a fresh holder and reads its type and uid text, so the check does not depend on what is laid out
 * on screen. pick and refresh stand in for the user's taps and swipe, and both expect the popup or
 * the spinner to be gone when they return.
 */
package com.solvodor.zrt.ui;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvodor.lib.IotcManager;
import com.solvodor.lib.db.Message;
import com.solvodor.zrt.AppTestCase;
import com.solvodor.zrt.R;
import com.solvodor.zrt.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends AppTestCase {
    /**
     * Base time for the stored messages; only the offsets added to it matter, because they fix the
     * order of the rows.
     */
    private static final long T = 1700000000L;

    @Test
    public void messages() throws Exception {
        addBell(ONLINE_UID);
        addBell(ASLEEP_UID);
        // Types 1, 2000 and 2001 are expected to read as Motion, Missed call and Answered call,
        // and rows are listed newest first: T+3, T+2, T+1.
        store(ONLINE_UID, T + 1, 1);
        store(ONLINE_UID, T + 3, 2000);
        store(ASLEEP_UID, T + 2, 2001);
        Fragment fragment = openMessages();
        assertEquals(Arrays.asList("Missed call " + ONLINE_UID, "Answered call " + ASLEEP_UID,
                "Motion " + ONLINE_UID), rows(fragment));

        // Row 3 of the type popup is the missed-call choice, which leaves only the type 2000 row.
        pick(fragment, R.id.id_message_type_tv, 3);
        assertEquals("Missed call", text(fragment, R.id.id_message_type_tv));
        assertEquals(Arrays.asList("Missed call " + ONLINE_UID), rows(fragment));

        // Stored after the fragment loaded, so they appear only after refresh; the type filter is
        // kept, and the order is T+5, T+4, then the older T+3.
        store(ASLEEP_UID, T + 5, 2000);
        store(ONLINE_UID, T + 4, 2000);
        refresh(fragment);
        assertEquals(Arrays.asList("Missed call " + ASLEEP_UID, "Missed call " + ONLINE_UID,
                "Missed call " + ONLINE_UID), rows(fragment));

        // Row 1 of the device popup picks ONLINE_UID, and together with the kept type filter only
        // that bell's two missed calls remain.
        pick(fragment, R.id.id_message_device_tv, 1);
        assertEquals(ONLINE_UID, text(fragment, R.id.id_message_device_tv));
        assertEquals(Arrays.asList("Missed call " + ONLINE_UID, "Missed call " + ONLINE_UID), rows(fragment));
    }

    @Test
    public void typeChoicesWhenTheViewIsBuiltAgain() {
        Fragment fragment = openMessages();
        // Detaching and attaching again destroys the fragment's view and builds it anew while the
        // fragment instance stays the same.
        fragment.getFragmentManager().beginTransaction().detach(fragment).commitNow();
        fragment.getFragmentManager().beginTransaction().attach(fragment).commitNow();
        fragment.getView().findViewById(R.id.id_message_type_tv).performClick();
        RecyclerView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.id_window_rv);
        // The type popup must still offer exactly four choices after the view is built again.
        assertEquals(4, list.getAdapter().getItemCount());
    }

    private static void store(String uid, long time, int type) {
        Message message = new Message();
        message.setUid(uid);
        message.setTime(time);
        message.setType(type);
        // Written straight to the database, so a fragment that is already open shows it only after
        // it reloads.
        IotcManager.getDatabase().insertMessage(message);
    }

    /** Starts the app and opens messages from the drawer. */
    private static Fragment openMessages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The drawer row is clicked without waiting for the drawer animation, and idleMainLooper
        // then runs the pending fragment transaction.
        activity.findViewById(R.id.id_main_menu_iv).performClick();
        activity.findViewById(R.id.id_message).performClick();
        ShadowLooper.idleMainLooper();
        // Tag main_fragment_1 is the messages fragment, and it must be shown rather than hidden.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("main_fragment_1");
        assertFalse(fragment.isHidden());
        return fragment;
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /** Type and device of each shown row, binding them as the list does. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static List<String> rows(Fragment fragment) {
        // Holders are created and bound by hand for every position, so all items are read even
        // when the list has not been laid out; the raw adapter type is what needs the unchecked
        // suppression.
        RecyclerView list = fragment.getView().findViewById(R.id.id_fragment_message_rv);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(((TextView) holder.itemView.findViewById(R.id.id_adapter_item_type_tv)).getText() + " "
                    + ((TextView) holder.itemView.findViewById(R.id.id_adapter_item_uid_tv)).getText());
        }
        return rows;
    }

    /** Taps a selector, then the given row of the popup it shows. */
    private static void pick(Fragment fragment, int selectorId, int row) {
        fragment.getView().findViewById(selectorId).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Lets the popup's list lay out, so findViewHolderForAdapterPosition finds the row;
        // without it the lookup returns null.
        ShadowLooper.idleMainLooper();
        RecyclerView list = popup.getContentView().findViewById(R.id.id_window_rv);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        ShadowLooper.idleMainLooper();
        // Choosing a row must also dismiss the popup.
        assertFalse(popup.isShowing());
    }

    /** Pulls the list down, as the swipe gesture ends in its refresh listener. */
    private static void refresh(Fragment fragment) throws Exception {
        SwipeRefreshLayout layout = fragment.getView().findViewById(R.id.id_message_srl);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field, because
        // the swipe itself is not replayed here.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Turning the spinner on first matches the state a finished swipe leaves, so the listener
        // is expected to turn it off again before returning.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        assertFalse(layout.isRefreshing());
    }
}
