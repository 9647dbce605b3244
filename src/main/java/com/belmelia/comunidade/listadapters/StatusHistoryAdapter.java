/*
 * RecyclerView adapter for a StatusEntry history. getItemViewType returns a layout resource: the
 * server layout for type "S" or usertype "G", and the client layout otherwise. onCreateViewHolder
 * inflates that resource directly. onBindViewHolder fills the state views only in server rows, and
 * the description and date in every row, and addItem puts new entries at the top.
 */
package com.belmelia.comunidade.listadapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belmelia.comunidade.R;
import com.belmelia.comunidade.objects.StatusEntry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class StatusHistoryAdapter  extends RecyclerView.Adapter {

    /**
     * Held by reference; addItem inserts into the caller's list.
     */
    private List<StatusEntry> entryList;

    public StatusHistoryAdapter(List<StatusEntry> entryList) {
        this.entryList = entryList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout id returned by getItemViewType, so a new kind of row needs only a
        // new id returned there.
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        StatusEntry entry = getItem(position);

        // This repeats the getItemViewType test, so these views are only looked up in the server
        // layout. Server rows with empty auxtext hide them, since a recycled row may show them.
        // getType() and getUsertype() must not be null.
        if ((entry.getType().equals("S") || entry.getUsertype().equals("G")) && entry.getAuxtext() != null && !entry.getAuxtext().isEmpty()) {
            TextView txtState = holder.itemView.findViewById(R.id.txtDiffState);
            txtState.setText(entry.getAuxtext());
            txtState.setVisibility(View.VISIBLE);

            // Transparent is used when no state color is given. A malformed color string throws in
            // Color.parseColor.
            int stateColor=Color.TRANSPARENT;
            if(entry.getStatecolor() != null && !entry.getStatecolor().trim().isEmpty()) {
                stateColor = Color.parseColor(entry.getStatecolor().trim());
            }
            TextView txtStateValue = holder.itemView.findViewById(R.id.txtStateValue);
            txtStateValue.setText(entry.getStatetitle());
            txtStateValue.setBackgroundColor(stateColor);
            txtStateValue.setVisibility(View.VISIBLE);
        } else if (entry.getType().equals("S") || entry.getUsertype().equals("G")) {
            holder.itemView.findViewById(R.id.txtDiffState).setVisibility(View.GONE);
            holder.itemView.findViewById(R.id.txtStateValue).setVisibility(View.GONE);
        }

        TextView txtDesc = holder.itemView.findViewById(R.id.txtDescription);
        txtDesc.setText(entry.getDescription());
        TextView txtDate = holder.itemView.findViewById(R.id.txtDataCreation);
        // The creation time goes through formatDate, so a string that can't be parsed is shown as
        // received.
        txtDate.setText(formatDate(entry.getDatacreation()));

    }

    @Override
    public int getItemCount() {
        return entryList.size();
    }

    // the layout resource doubles as the view type
    @Override
    public int getItemViewType(int position) {
        StatusEntry entry = getItem(position);
        if (entry.getType().equals("S") || entry.getUsertype().equals("G")) {
            return R.layout.item_recyclerview_history_server;
        } else {
            return R.layout.item_recyclerview_history_client;
        }
    }

    public void addItem(StatusEntry item) {
        // Index 0 puts the new entry first, and notifyDataSetChanged rebinds every row because all
        // later positions shift by one.
        entryList.add(0, item);
        notifyDataSetChanged();
    }

    private StatusEntry getItem(int pos) {
        return entryList.get(pos);
    }

    /**
     * Parses the input as "yyyy-MM-dd HH:mm:ss.SSS" and rewrites it as "dd-MM-yyyy HH:mm",
     * dropping seconds and milliseconds; on ParseException the input is returned unchanged. Both
     * formats use the default time zone, so the shown time matches the stored one.
     */
    public String formatDate(String date) {
        String dataFormatted = date;

        try {
            SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            Date parsed = sourceFormat.parse(date);

            SimpleDateFormat targetFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");

            dataFormatted = targetFormat.format(parsed);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dataFormatted;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
