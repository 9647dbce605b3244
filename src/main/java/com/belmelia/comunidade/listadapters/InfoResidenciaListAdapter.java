/*
 * RecyclerView adapter that lists ResidenciaInfo entries as label/value rows. getItemViewType
 * sorts each entry by its type string into a text row or an image row, onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder fills it, formatting "date" values as day-month-year.
 */
package com.belmelia.comunidade.listadapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belmelia.comunidade.R;
import com.belmelia.comunidade.data.ResidenciaInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class InfoResidenciaListAdapter extends RecyclerView.Adapter {

    private final List<ResidenciaInfo> data;
    private final int TEXT_TYPE = 0;
    private final int IMAGE_TYPE = 1;

    public InfoResidenciaListAdapter(Map<String, ResidenciaInfo> resInfo) {
        super();
        // The map's values are copied into a new list, so later changes to the map do not reach
        // the adapter; row order is whatever order the map's values iterate in.
        this.data = new ArrayList<>(resInfo.values());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        if (viewType == TEXT_TYPE) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_info_residencia_text, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_info_residencia_img, parent, false);
        }
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ResidenciaInfo resItem = data.get(position);

        if (holder.getItemViewType() == TEXT_TYPE) {
            TextView txtTitle = holder.itemView.findViewById(R.id.layout_title);
            txtTitle.setText(resItem.getLabel() + ":");
            TextView txtText = holder.itemView.findViewById(R.id.txt_text);
            // date values are unix timestamps in seconds
            if (resItem.getType().equals("date")) {
                // The pattern uses the device's default locale and time zone, so the same
                // timestamp can show a different day on another device.
                SimpleDateFormat dtFormat = new SimpleDateFormat("dd-MM-yyyy");
                // Date takes milliseconds, so a stored "60" becomes 60000 ms; a value that is not
                // a whole number makes parseLong throw NumberFormatException.
                Date d = new Date(Long.parseLong(resItem.getValue())*1000L);
                txtText.setText(dtFormat.format(d));
            } else {
                txtText.setText(resItem.getValue());
            }
        } else {
            TextView txtLabel = holder.itemView.findViewById(R.id.txtLabel);
            txtLabel.setText(resItem.getLabel());

            ImageView imgValue = holder.itemView.findViewById(R.id.imgValue);
            // Image rows set only the label; the image view is hidden on every bind.
            imgValue.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        ResidenciaInfo item = data.get(position);
        // Only "text" and "date" give text rows; any other type, including an empty one, gives an
        // image row. getType() must not be null, since equals is called on it.
        if (item.getType().equals("text") || item.getType().equals("date")) {
            return TEXT_TYPE;
        } else {
            return IMAGE_TYPE;
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

        }
    }
}
