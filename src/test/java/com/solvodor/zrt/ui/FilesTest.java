/*
 * Tests the files page. Photos and videos are created as empty files named uid_millis, so the list
 * groups them under day headers, newest first, and tapping a file sends a view intent for it. The
 * refresh test deletes and adds files and then calls the pull-to-refresh listener directly. The
 * third test uses the SlowFrameReader shadow's semaphores to hold video frame reads while a row is
 * rebound, and collects errors that RxJava could not deliver. The helpers create dated files, open
 * the files page from the drawer, find a pager page's list by fragment tags, render its rows as
 * strings and tap items.
 */
package com.solvodor.zrt.ui;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.solvodor.zrt.AppTestCase;
import com.solvodor.zrt.R;
import com.solvodor.zrt.ui.activity.MainActivity;
import com.solvodor.zrt.util.MediaStorage;

import io.reactivex.plugins.RxJavaPlugins;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FilesTest extends AppTestCase {

    @Test
    public void photosAndVideos() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Photos at 5 March 10:00, 5 March 12:00 and 7 March 9:00, and one video at 6 March 8:00.
        File early = media(MediaStorage.getCaptureDir(), 5, 10, ".jpg");
        File later = media(MediaStorage.getCaptureDir(), 5, 12, ".jpg");
        File newest = media(MediaStorage.getCaptureDir(), 7, 9, ".jpg");
        File video = media(MediaStorage.getRecordDir(), 6, 8, ".mp4");
        MainActivity activity = openFiles();

        RecyclerView photos = page(activity, 0);
        // Newest day first, and within 5 March the 12:00 photo comes before the 10:00 one. This is
        // why positions 1, 3 and 4 give newest, later and early.
        assertEquals(Arrays.asList("7 March", "file", "5 March", "file", "file"), rows(photos));
        assertEquals(Arrays.asList(newest, later, early), Arrays.asList(tap(activity, photos, 1, "image/*"),
                tap(activity, photos, 3, "image/*"), tap(activity, photos, 4, "image/*")));

        activity.findViewById(R.id.id_activity_main_file_videos).performClick();
        // Lets the tab switch run on the main looper before the selection is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.findViewById(R.id.id_activity_main_file_videos).isSelected());
        RecyclerView videos = page(activity, 1);
        assertEquals(Arrays.asList("6 March", "file"), rows(videos));
        assertEquals(video, tap(activity, videos, 1, "video/*"));
    }

    @Test
    public void refreshRescansAndUnparsedNamesSortLast() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File old = media(MediaStorage.getCaptureDir(), 5, 10, ".jpg");
        MainActivity activity = openFiles();
        RecyclerView photos = page(activity, 0);
        assertEquals(Arrays.asList("5 March", "file"), rows(photos));

        // The old file is deleted and new ones are added after the first load. The list still
        // shows "5 March" until a refresh.
        assertTrue(old.delete());
        File added = media(MediaStorage.getCaptureDir(), 8, 10, ".jpg");
        File unnamed = new File(MediaStorage.getCaptureDir(), "snapshot.jpg");
        assertTrue(unnamed.createNewFile());
        SwipeRefreshLayout layout = (SwipeRefreshLayout) photos.getParent();
        // Reads SwipeRefreshLayout's private mListener and calls onRefresh, as a pull gesture
        // would. The field name must match the support library's.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        ShadowLooper.idleMainLooper();

        // a name without _millis keeps time 0: last, under the day of time 0
        String epochDay = new SimpleDateFormat("d MMMM", Locale.ENGLISH).format(new Date(0));
        // 8 March holds the added file, and the epoch-day header holds snapshot.jpg, which is last
        // because its time is 0.
        assertEquals(Arrays.asList("8 March", "file", epochDay, "file"), rows(photos));
        assertEquals(added, tap(activity, photos, 1, "image/*"));
        assertEquals(unnamed, tap(activity, photos, 3, "image/*"));
    }

    @Test
    @Config(shadows = SlowFrameReader.class)
    public void videoRowReboundWhileItsFrameIsReadDropsTheOldRead() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        media(MediaStorage.getRecordDir(), 6, 8, ".mp4");
        // Two videos at 8:00 and 9:00 on 6 March, so the list has a header at 0 and files at 1 and
        // 2.
        media(MediaStorage.getRecordDir(), 6, 9, ".mp4");
        List<Throwable> undelivered = new CopyOnWriteArrayList<>();
        // RxJavaPlugins' handler is global and static. It collects errors that had no subscriber,
        // and the finally block resets it so later tests are unaffected.
        RxJavaPlugins.setErrorHandler(undelivered::add);
        try {
            MainActivity activity = openFiles();
            activity.findViewById(R.id.id_activity_main_file_videos).performClick();
            ShadowLooper.idleMainLooper();
            RecyclerView videos = page(activity, 1);
            // Waits up to 10 s until two reads have entered setDataSource, where they stay blocked
            // on go.
            assertTrue(SlowFrameReader.reading.tryAcquire(2, 10, TimeUnit.SECONDS));

            // scrolled: the first video's row now shows the second video while its frame is read
            videos.getAdapter().bindViewHolder(videos.findViewHolderForAdapterPosition(1), 2);
            // One permit releases the first waiting read. Each read hands the permit back (see
            // setDataSource), so every later read also gets through.
            SlowFrameReader.go.release();
            // Waits for three release() calls, one more than the two reads seen entering above.
            assertTrue(SlowFrameReader.done.tryAcquire(3, 10, TimeUnit.SECONDS));
            ShadowLooper.idleMainLooper();
            // the empty files hold no frame; the row that was rebound drops its old read's error
            assertEquals(new ArrayList<Throwable>(), undelivered);
        } finally {
            RxJavaPlugins.setErrorHandler(null);
        }
    }

    /** Reads each video only once the test lets it, as a slow file would. */
    @Implements(MediaMetadataRetriever.class)
    public static class SlowFrameReader extends ShadowMediaMetadataRetriever {
        /**
         * All three semaphores start at 0 and are static, so they are shared by every shadowed
         * retriever. reading counts reads entering setDataSource, go is the gate, and done counts
         * release calls.
         */
        static final Semaphore reading = new Semaphore(0);
        static final Semaphore go = new Semaphore(0);
        static final Semaphore done = new Semaphore(0);

        @Implementation
        @Override
        protected void setDataSource(String path) {
            reading.release();
            // a file read is not cut short when its task is disposed
            go.acquireUninterruptibly();
            // Hands the permit back so the next blocked or later read can pass.
            go.release();
            // The shadow's own handling then runs, and the empty file gives no frame.
            super.setDataSource(path);
        }

        @Implementation
        protected void release() {
            // Only counts the call; the shadow's own release is not called.
            done.release();
        }
    }

    /** An empty file named as the app names its media: uid_millis.ext, on a day of March 2024. */
    private static File media(String dir, int day, int hour, String ext) throws Exception {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, including minutes, seconds and milliseconds. Day 5 at hour
        // 10 gives a name like uid_<millis of 5 March 2024 10:00 local>.jpg.
        calendar.clear();
        calendar.set(2024, Calendar.MARCH, day, hour, 0);
        File file = new File(dir, ONLINE_UID + "_" + calendar.getTimeInMillis() + ext);
        assertTrue(file.createNewFile());
        return file;
    }

    /** Starts the app and opens the files from the drawer. */
    private static MainActivity openFiles() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Discards the activity started at launch, so tap later reads the viewer intent.
        shadowOf(activity).getNextStartedActivity();
        activity.findViewById(R.id.id_main_menu_iv).performClick();
        activity.findViewById(R.id.id_files).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.findViewById(R.id.id_activity_main_file_photos).isSelected());
        return activity;
    }

    private static RecyclerView page(MainActivity activity, int position) {
        // The files fragment is found by the tag "main_fragment_2" and must be shown, not hidden.
        Fragment files = activity.getSupportFragmentManager().findFragmentByTag("main_fragment_2");
        assertFalse(files.isHidden());
        // The pager's pages are tagged android:switcher:<pager id>:<position>. Position 0 holds
        // photos and 1 holds videos.
        Fragment page = files.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.id_fragment_file_vp + ":" + position);
        return page.getView().findViewById(R.id.id_fragment_child_rv);
    }

    /** Each item as shown: a day header's day and month, or "file". */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static List<String> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // View type 0 is a day header. Every other type is reported as "file".
            if (adapter.getItemViewType(i) != 0) {
                rows.add("file");
                continue;
            }
            // Builds a fresh holder for each header instead of reading the list's children, so
            // headers that are off screen are read too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            rows.add(((TextView) holder.itemView.findViewById(R.id.id_adapter_item_title_day_tv)).getText() + " "
                    + ((TextView) holder.itemView.findViewById(R.id.id_adapter_item_title_month_tv)).getText());
        }
        return rows;
    }

    /** Taps the item and returns the file the viewer was asked to show. */
    private static File tap(MainActivity activity, RecyclerView list, int position, String type) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which
        // fails here with a NullPointerException.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(type, intent.getType());
        return new File(intent.getData().getPath());
    }
}
