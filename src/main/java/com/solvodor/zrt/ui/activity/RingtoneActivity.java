/*
 * Lists the system ringtones from RingtoneManager under a "default" entry, marks the saved choice,
 * plays a preview on tap and saves the choice to Prefs. Loading runs on a one-off background
 * thread; the finished list is swapped into ringtones on the UI thread and a RingtoneChangedEvent
 * posted over EventBus makes the adapter refresh. selectedIndex holds a ringtone index, with -1
 * for the default entry, while list positions are shifted by one because of the default row. Any
 * preview stops when the screen pauses.
 */
package com.solvodor.zrt.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvodor.zrt.R;
import com.solvodor.zrt.util.Prefs;
import com.solvodor.zrt.util.RingPlayer;
import com.solvodor.zrt.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 铃声设置
 */

public class RingtoneActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, RingtoneActivity.class));
    }

    private RecyclerView ringtoneList;
    private List<RingtoneItem> ringtones = new ArrayList<>();
    private RingtoneManager ringtoneManager = new RingtoneManager(this);

    /**
     * Ringtone index of the current choice, -1 for the default row; its list position is always
     * selectedIndex + 1.
     */
    private int selectedIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ringtone);

        EventBus.getDefault().register(this);
        initViews();
        loadRingtones();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops any preview started from this list as soon as the screen leaves the foreground.
        RingPlayer.stopAll();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RingtoneChangedEvent event) {
        // Fires on the main thread after loadRingtonesTask has replaced ringtones, so the adapter
        // redraws from the new list.
        ringtoneList.getAdapter().notifyDataSetChanged();
    }

    private void loadRingtones() {
        // A new single-thread executor per load; shutdown lets the queued task finish and then
        // ends the thread.
        ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
        singleExecutor.execute(loadRingtonesTask);
        singleExecutor.shutdown();
    }

    private Runnable loadRingtonesTask = new Runnable() {
        @Override
        public void run() {
            //in case acitivty is destroyed before this is executed.
            if(isFinishing()) {
                return;
            }

            // The saved value is a ringtone index from an earlier choice, not a list position.
            selectedIndex = Prefs.getRingtonePosition();

            // Filled here and handed to the list on the main thread, where the adapter reads it.
            final List<RingtoneItem> items = new ArrayList<>();
            // Each ringtone at cursor index i becomes an item carrying index i, the value later
            // passed to RingPlayer and saved.
            int count = ringtoneManager.getCursor().getCount();
            for (int i = 0; i < count; i ++) {
                Ringtone ringtone = ringtoneManager.getRingtone(i);
                items.add(new RingtoneItem(ringtone.getTitle(RingtoneActivity.this), i));
            }

            // A saved index outside the current ringtone count falls back to the default row; for
            // example a saved 12 with only 10 ringtones becomes -1.
            if(selectedIndex >= count) {
                selectedIndex = -1;
            }

            // Inserted at position 0 after the loop, shifting every ringtone down one row, so
            // ringtone 0 sits at position 1.
            items.add(0, new RingtoneItem(getResources().getString(R.string.ringtone_default), -1));

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // ringtones is only reassigned here on the UI thread, where the adapter also
                    // reads it.
                    ringtones = items;
                    EventBus.getDefault().post(new RingtoneChangedEvent());
                }
            });
        }
    };

    private void initViews() {
        TextView titleTv = (TextView) findViewById(R.id.id_title_tv);
        titleTv.setText(R.string.ringtone_setting);
        findViewById(R.id.id_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ringtoneList = (RecyclerView) findViewById(R.id.id_activity_ringtone_rv);
        ringtoneList.setLayoutManager(new LinearLayoutManager(this));
        ringtoneList.setAdapter(new RingtoneAdapter());
    }

    private static class RingtoneItem {
        String title;
        int index;

        public RingtoneItem(String title, int index) {
            this.title = title;
            this.index = index;
        }
    }

    public static class RingtoneChangedEvent {}

    private class RingtoneAdapter extends RecyclerView.Adapter<RingtoneAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(RingtoneActivity.this).inflate(R.layout.adapter_ringtone, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
           RingtoneItem ringtoneItem = ringtones.get(position);

            holder.checkIcon.setVisibility(View.GONE);
            holder.titleView.setText(ringtoneItem.title);
            // The check mark goes to the row at selectedIndex + 1; with -1 that is the default row
            // at position 0.
            holder.checkIcon.setVisibility(selectedIndex + 1 == position ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return ringtones.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            TextView titleView;
            ImageView checkIcon;

            public ViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.id_adapter_ringtone_name_tv);
                checkIcon = (ImageView) itemView.findViewById(R.id.id_adapter_ringtone_check_iv);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the already-selected row toggles its preview on or off; tapping
                        // another row stops any preview and plays the new one. Either way the
                        // tapped row becomes the saved choice and the list redraws to move the
                        // check mark.
                        int position = ViewHolder.this.getAdapterPosition();
                        if(selectedIndex + 1 == position) {
                            if(RingPlayer.isPlaying()) {
                                RingPlayer.stopAll();
                            } else {
                                RingPlayer.playSound(ringtones.get(position).index, false);
                            }
                        } else {
                            RingPlayer.stopAll();
                            RingPlayer.playSound(ringtones.get(position).index, false);
                        }

                        // Stores the item's ringtone index, not the row position, so tapping
                        // position 3 saves 2.
                        selectedIndex = ringtones.get(position).index;
                        Prefs.saveRingtonePosition(selectedIndex);
                        RingtoneAdapter.this.notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
