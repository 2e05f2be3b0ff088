/*
 * Shows stored doorbell event messages in a list that can be filtered by event type and by device,
 * using two drop-down popups. The two filters live in the fields typeFilter and deviceIndex. A
 * filter change or a pull-to-refresh runs queryMessages, which builds a selection string from
 * those fields and stores the result in messages. refreshList then puts a new MessageAdapter onto
 * the list. initViews has to run before the first query, because the device filter reads
 * deviceNames, which initFilterData fills. showPopup keeps the open window in popupWindow so the
 * selection callbacks can dismiss it.
 */
package com.solvodor.zrt.ui.fragment;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvodor.lib.CameraDevice;
import com.solvodor.lib.IotcManager;
import com.solvodor.lib.db.Message;
import com.solvodor.zrt.R;
import com.solvodor.zrt.data.manager.BellDataManager;
import com.solvodor.zrt.ui.adapter.MessageDropAdapter;
import com.solvodor.zrt.util.ConnectionHelper;
import com.solvodor.zrt.util.DateUtil;
import com.solvodor.zrt.util.DensityUtils;
import com.solvodor.zrt.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class MessageFragment extends Fragment {

    private TextView typeTextView;
    private TextView deviceTextView;
    private TextView dateTextView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    /**
     * Result of the latest queryMessages call. refreshList wraps it in a new adapter, so it must
     * be assigned before refreshList runs.
     */
    private List<Message> messages;
    // Event type filter: -1 = all, 1 = motion, 2001 = answered call, 2000 = missed call
    private int typeFilter = -1;
    /**
     * Position in deviceNames. It starts at 0, the all-devices row, which adds no uid condition to
     * the query.
     */
    private int deviceIndex;
    private int unusedFilter = -1;
    /**
     * Popup labels in row order: 0 all, 1 motion, 2 answered, 3 missed. The type click handler and
     * updateTypeText map typeFilter codes to these rows.
     */
    private List<String> typeNames = new ArrayList<String>();
    /**
     * Row 0 is the all-devices label, followed by one display name per bell in the order
     * BellDataManager returns them. queryMessages looks a bell up again by this name.
     */
    private List<String> deviceNames = new ArrayList<String>();
    /**
     * Holds the most recently shown popup so the item listeners and the root-view click can
     * dismiss it. Each showPopup call replaces it.
     */
    PopupWindow popupWindow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_message, container, false);
        // initViews builds the label lists and sets the type label before the first query. With
        // deviceIndex 0 and typeFilter -1, that first query carries no conditions.
        initViews(root);
        queryMessages();
        refreshList();
        return root;
    }

    private void initViews(View root) {
        typeTextView = (TextView) root.findViewById(R.id.id_message_type_tv);
        deviceTextView = (TextView) root.findViewById(R.id.id_message_device_tv);
        dateTextView = (TextView) root.findViewById(R.id.id_message_date_tv);
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.id_message_srl);
        recyclerView = (RecyclerView) root.findViewById(R.id.id_fragment_message_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Puts 8 dp above and below every row, so adjacent rows end up 16 dp apart.
                int space = DensityUtils.dp2px(getContext(), 8.0F);
                outRect.top = outRect.bottom = space;
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                queryMessages();
                refreshList();
                // queryMessages returns its result directly and the adapter has already been
                // replaced, so the spinner can be stopped straight away.
                refreshLayout.setRefreshing(false);
            }
        });

        typeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Maps the current typeFilter code to its row in typeNames so the popup opens with
                // that row checked. Any code outside the four known values is reset to -1 and
                // shows row 0.
                int pos = 0;
                if (typeFilter == 1) {
                    pos = 1;
                } else if (typeFilter == 2001) {
                    pos = 2;
                } else if (typeFilter == 2000) {
                    pos = 3;
                } else {
                    typeFilter = -1;
                }

                showPopup(typeNames, pos, new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                        // Maps row positions back to codes in typeNames order. For example,
                        // picking row 3 sets 2000, and the next query adds event_type=2000.
                        switch (pos) {
                        case 0:
                            typeFilter = -1;
                            break;
                        case 1:
                            typeFilter = 1;
                            break;
                        case 2:
                            typeFilter = 2001;
                            break;
                        case 3:
                            typeFilter = 2000;
                            break;
                        default:
                            break;
                        }
                        // Closes the popup, then requeries with the new filter, rebuilds the list
                        // and relabels the type selector.
                        popupWindow.dismiss();
                        queryMessages();
                        refreshList();
                        updateTypeText();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }
        });

        deviceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // deviceIndex serves directly as the checked row because the popup rows are
                // deviceNames in the same order.
                showPopup(deviceNames, deviceIndex, new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                        // The chosen row position becomes deviceIndex, which both queryMessages
                        // and updateDeviceText use to index deviceNames.
                        deviceIndex = pos;
                        popupWindow.dismiss();
                        queryMessages();
                        refreshList();
                        updateDeviceText();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }
        });

        // Only the type label is set here. The device selector shows its layout text until a
        // device is picked.
        initFilterData();
        updateTypeText();
    }

    private void initFilterData() {
        typeNames = new ArrayList<String>();
        typeNames.add(getString(R.string.all_type));
        typeNames.add(getString(R.string.motion));
        typeNames.add(getString(R.string.answered_call));
        typeNames.add(getString(R.string.missed_call));
        List<CameraDevice> bells = BellDataManager.getInstance().getBells();
        deviceNames = new ArrayList<String>();
        deviceNames.add(getString(R.string.all_devices));
        if (bells != null) {
            for (CameraDevice cameraDevice : bells) {
                deviceNames.add(ConnectionHelper.getDisplayName(cameraDevice));
            }
        }
    }

    /**
     * Builds a fresh popup listing data with row checkPos checked, passes row selection to the
     * given listener, and stores the window in popupWindow. Both selectors use it, and it is
     * always anchored under typeTextView.
     */
    private void showPopup(List<String> data, int checkPos, AdapterView.OnItemSelectedListener onItemSelectedListener) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.window_type, null, false);

        RecyclerView windowRv = (RecyclerView) view.findViewById(R.id.id_window_rv);
        windowRv.setLayoutManager(new LinearLayoutManager(getContext()));
        windowRv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int space = DensityUtils.dp2px(getContext(), 9.0F);
                outRect.top = outRect.bottom = space;
            }
        });

        MessageDropAdapter adapter = new MessageDropAdapter(data, getContext(), checkPos);
        windowRv.setAdapter(adapter);
        adapter.setOnItemSelectedListener(onItemSelectedListener);

        int[] location = new int[2];
        // Window coordinates of the type selector; location[1] is its top edge.
        typeTextView.getLocationInWindow(location);

        // The popup fills the screen from just below the type selector
        Point screenSize = ScreenUtil.getScreenSize(getContext());
        // Example: a 1920 px screen, a selector top at 300 px, a selector height of 120 px and 2
        // dp = 6 px at density 3 give a popup 1494 px tall.
        int height = screenSize.y - location[1] - typeTextView.getHeight() - DensityUtils.dp2px(getContext(), 2.0F);
        // A tap on the popup's root view closes it without changing any filter.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, height);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        // The window takes focus while it is shown, so it receives input ahead of the fragment
        // below it.
        popupWindow.setFocusable(true);
        int offset = DensityUtils.dp2px(getContext(), 4.0F);
        // Drops the popup 4 dp below the type selector, whichever selector opened it.
        popupWindow.showAsDropDown(typeTextView, 0, offset, Gravity.BOTTOM);
    }

    private void updateDeviceText() {
        // deviceIndex only ever comes from a row position of a popup built from deviceNames.
        deviceTextView.setText(deviceNames.get(deviceIndex));
    }

    private void updateTypeText() {
        // Reverses the row mapping in the type click handler: 2000 maps to row 3 and 2001 to row
        // 2. Any other code leaves the label unchanged.
        switch (typeFilter) {
        case 1:
            typeTextView.setText(typeNames.get(1));
            break;
        case 2000:
            typeTextView.setText(typeNames.get(3));
            break;
        case 2001:
            typeTextView.setText(typeNames.get(2));
            break;
        case -1:
            typeTextView.setText(typeNames.get(0));
            break;
        default:
            break;
        }
    }

    private void refreshList() {
        // Replaces the adapter on every refresh, and the new adapter holds the current messages
        // list reference.
        recyclerView.setAdapter(new MessageAdapter(messages, getContext()));
    }

    /**
     * Binds each Message to a row showing its time, its device's display name, and a label, icon
     * and colours chosen by the event type.
     */
    class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
        private Context context;
        private List<Message> messages;

        public MessageAdapter(List<Message> messages, Context context) {
            this.messages = messages;
            this.context = context;
        }

        @Override
        public MessageAdapter.MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MessageViewHolder(LayoutInflater
                    .from(context).inflate(R.layout.adapter_message, parent, false));
        }

        @Override
        public void onBindViewHolder(MessageViewHolder holder, int pos) {
            Message message = messages.get(pos);
            // getTime is in seconds. Multiplying by 1000L gives milliseconds in long arithmetic,
            // so 1500000000 s becomes 1500000000000 ms without int overflow.
            holder.timeTextView.setText(DateUtil.formatTime(message.getTime() * 1000L, "MM/dd HH:mm:ss"));
            // The bell is looked up by the message's uid each time a row is bound.
            holder.uidTextView.setText(ConnectionHelper.getDisplayName(BellDataManager.getInstance().getBellByUid(message.getUid())));

            // Colours are reset on every bind because rows are recycled. Without this, a row
            // reused from an answered or missed call would keep that call's tint.
            holder.timeTextView.setTextColor(context.getResources().getColor(R.color.colore91e63));
            holder.typeTextView.setTextColor(context.getResources().getColor(R.color.color212121));
            // Motion keeps the default colours, answered calls tint the time, and missed calls
            // tint the type text.
            switch (message.getType()) {
            case 1:
                holder.typeTextView.setText(R.string.motion);
                holder.iconImageView.setImageResource(R.drawable.ic_motion_message);
                break;
            case 2001:
                holder.timeTextView.setTextColor(context.getResources().getColor(R.color.color7cb342));
                holder.typeTextView.setText(R.string.answered_call);
                holder.iconImageView.setImageResource(R.drawable.ic_ring_message);
                break;
            case 2000:
                holder.typeTextView.setTextColor(context.getResources().getColor(R.color.colore91e63));
                holder.typeTextView.setText(R.string.missed_call);
                holder.iconImageView.setImageResource(R.drawable.ic_missed_message);
                break;
            default:
                break;
            }
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        /**
         * Caches the four child views so binding doesn't search the row layout again.
         */
        class MessageViewHolder extends RecyclerView.ViewHolder {
            private TextView timeTextView;
            private TextView typeTextView;
            private TextView uidTextView;
            private ImageView iconImageView;

            public MessageViewHolder(View itemView) {
                super(itemView);
                timeTextView = (TextView) itemView.findViewById(R.id.id_adapter_item_time_tv);
                typeTextView = (TextView) itemView.findViewById(R.id.id_adapter_item_type_tv);
                uidTextView = (TextView) itemView.findViewById(R.id.id_adapter_item_uid_tv);
                iconImageView = (ImageView) itemView.findViewById(R.id.id_adapter_item_iv);
            }
        }
    }

    private void queryMessages() {
        StringBuilder selection = new StringBuilder();
        List<String> args = new ArrayList<String>();
        // Index 0 means all devices. The stored label is tried first as a bell name, then as a
        // uid. If neither matches, no uid condition is added.
        if (deviceIndex != 0) {
            String deviceName = deviceNames.get(deviceIndex);
            CameraDevice bell = BellDataManager.getInstance().getBellByName(deviceName);
            if (bell == null) {
                bell = BellDataManager.getInstance().getBellByUid(deviceName);
            }
            if (bell != null) {
                selection.append("uid=?");
                args.add(bell.getUid());
            }
        }
        // Conditions are joined with "and". For example, a chosen bell plus missed calls gives
        // "uid=? and event_type=?" with args [that uid, "2000"].
        if (typeFilter != -1) {
            if (selection.length() > 0) {
                selection.append(" and ");
            }
            selection.append("event_type=?");
            args.add(String.valueOf(typeFilter));
        }
        if (unusedFilter != -1) {
        }
        // Args are passed in the same order as the ? placeholders appended above. With no filters,
        // both the selection and the array are empty.
        messages = IotcManager.getDatabase().queryMessages(selection.toString(), args.toArray(new String[args.size()]));
    }
}
