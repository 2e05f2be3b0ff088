/*
 * Shows a list of strings with the entry at selectedIndex in orange and the rest in a dark color,
 * and reports taps through an AdapterView.OnItemSelectedListener. The selected index is fixed at
 * construction, so a tap does not move the highlight; moving it takes a new adapter.
 */
package com.solvodor.zrt.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solvodor.zrt.R;

import java.util.List;

public class MessageDropAdapter extends RecyclerView.Adapter<MessageDropAdapter.DropViewHolder> {

    private List<String> items;
    private Context context;
    /**
     * The -1 default matches no position, so nothing is highlighted unless the constructor is
     * given a valid index.
     */
    private int selectedIndex = -1;

    public MessageDropAdapter(List<String> items, Context context, int selectedIndex) {
        this.items = items;
        this.context = context;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public DropViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return new DropViewHolder(inflater.inflate(R.layout.message_window_drop_adapter, parent, false));
    }

    @Override
    public void onBindViewHolder(DropViewHolder holder, int position) {
        holder.textView.setText(items.get(position));
        // Highlight the currently selected entry
        if (selectedIndex == position) {
            holder.textView.setTextColor(context.getResources().getColor(R.color.color_orange_ff8500));
        } else {
            holder.textView.setTextColor(context.getResources().getColor(R.color.color212121));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class DropViewHolder extends RecyclerView.ViewHolder {

        private final TextView textView;

        public DropViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.id_text_tv);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemSelectedListener != null) {
                        // The listener gets a null parent and an id of 0, so only the view and
                        // position carry meaning; getAdapterPosition can be NO_POSITION, which is
                        // -1, while the row is being removed.
                        itemSelectedListener.onItemSelected(null, v, getAdapterPosition(), 0);
                    }
                }
            });
        }
    }

    /**
     * Null until set; taps are ignored while it is null.
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener;

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        this.itemSelectedListener = listener;
    }
}
