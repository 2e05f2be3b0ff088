/*
 * Fills one RecyclerView row per camera device with its display name, motion icon, battery level,
 * online state, notification count and thumbnail, and wires the row's settings and play buttons to
 * activities keyed by the device uid. Name, PIR status and battery come through ConnectionHelper;
 * the rest comes from the device itself. The list is kept by reference, so the caller changes it
 * and notifies the adapter.
 */
package com.solvodor.zrt.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.solvodor.lib.CameraDevice;
import com.solvodor.zrt.R;
import com.solvodor.zrt.ui.activity.BellSettingsActivity;
import com.solvodor.zrt.ui.activity.LiveVideoFullActivity;
import com.solvodor.zrt.util.ConnectionHelper;
import com.solvodor.zrt.util.MediaStorage;
import com.solvodor.zrt.widget.PowerIconView;

import java.io.File;
import java.util.List;

public class MainAdapter extends RecyclerView.Adapter<MainAdapter.MainViewHolder> {

    private List<CameraDevice> items;
    /**
     * Must be an Activity, because the settings click casts it to one; any other Context fails
     * there with a ClassCastException.
     */
    private Context context;

    public MainAdapter(List<CameraDevice> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public MainViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return new MainViewHolder(inflater.inflate(R.layout.adapter_main, parent, false));
    }

    @Override
    public void onBindViewHolder(MainViewHolder holder, int position) {
        // The name, motion and battery views are set even for a null entry; everything after the
        // null check runs only for a real device, so for a null entry those views keep what an
        // earlier binding left.
        final CameraDevice device = items.get(position);
        holder.nameText.setText(ConnectionHelper.getDisplayName(device));
        // The motion icon shows only when the PIR status is exactly 1.
        holder.motionIcon.setVisibility(ConnectionHelper.getPirStatus(device) == 1 ? View.VISIBLE : View.GONE);
        holder.batteryIcon.setValue(ConnectionHelper.getBatteryCapacity(device));
        if (device != null) {
            if (device.isOnline()) {
                holder.offlineText.setText(R.string.online);
            } else {
                holder.offlineText.setText(R.string.offline);
            }
            // Concatenating makes a String, so setText(int), which looks up a string resource, is
            // never picked for a numeric count.
            holder.messageText.setText(device.getNotificationCount() + "");

            // Listeners are replaced on each bind of a non-null device, so a recycled row opens
            // the device it now shows.
            holder.settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BellSettingsActivity.startBellSettings((Activity) context, device.getUid());
                }
            });
            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LiveVideoFullActivity.start(context, device.getUid());
                }
            });

            File thumb = MediaStorage.getThumbnailFile(context, device.getUid());
            // With no thumbnail file the image view is cleared, so a recycled row shows no other
            // device's picture.
            if (thumb != null) {
                // Disk and memory caching are both skipped, so each bind reads the thumbnail file
                // as it is now, and a newer picture saved at the same path shows up.
                Glide.with(context).applyDefaultRequestOptions(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE).skipMemoryCache(true)).load(thumb).into(holder.thumbImage);
            } else {
                Glide.with(context).clear(holder.thumbImage);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up each row's views once, when the row is inflated, so binding only sets values.
     */
    class MainViewHolder extends RecyclerView.ViewHolder {

        View motionIcon;
        PowerIconView batteryIcon;
        View settingsButton;
        View playButton;

        TextView nameText;
        TextView offlineText;
        TextView messageText;
        ImageView thumbImage;

        public MainViewHolder(View itemView) {
            super(itemView);
            motionIcon = itemView.findViewById(R.id.id_motion_iv);
            batteryIcon = (PowerIconView) itemView.findViewById(R.id.id_battery_iv);
            messageText = (TextView) itemView.findViewById(R.id.id_message_tv);

            settingsButton = itemView.findViewById(R.id.id_setting_iv);
            playButton = itemView.findViewById(R.id.iv_video_play);

            nameText = (TextView) itemView.findViewById(R.id.id_name_tv);
            offlineText = (TextView) itemView.findViewById(R.id.id_offline_tv);

            thumbImage = (ImageView) itemView.findViewById(R.id.id_thumb_iv);
        }
    }
}
