/*
 * RecyclerView adapter that lists StatusRequest entries with their id, type, creation date and
 * colored state, plus a detail icon tinted from StatusSettings. onBindViewHolder reformats the
 * date and sets each text to its value or to an empty string. A tap opens StatusDetailActivity
 * with the request's rid and the settings' module id.
 */
package com.belmelia.comunidade.listadapters;

import android.content.Intent;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belmelia.comunidade.R;
import com.belmelia.comunidade.activities.status.StatusDetailActivity;
import com.belmelia.comunidade.objects.StatusRequest;
import com.belmelia.comunidade.objects.StatusSettings;
import com.belmelia.comunidade.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class StatusListAdapter extends RecyclerView.Adapter<StatusListAdapter.ViewHolder> {

    private final List<StatusRequest> requestList;
    /**
     * Shared by all rows: its detail icon color tints every icon, and its module id goes into
     * every detail Intent.
     */
    private final StatusSettings statusSettings;

    public StatusListAdapter(List<StatusRequest> requestList, StatusSettings statusSettings) {
        this.requestList = requestList;
        this.statusSettings = statusSettings;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView txtRid;
        private TextView txtData;
        private TextView txtType;
        private TextView txtState;
        private ImageView imgDetail;

        public ViewHolder(View v) {
            super(v);
            txtRid = v.findViewById(R.id.txtrid);
            txtData = v.findViewById(R.id.txtdata);
            txtType = v.findViewById(R.id.txttype);
            txtState = v.findViewById(R.id.txtstate);
            imgDetail = v.findViewById(R.id.logdetailsicon);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_status_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final StatusRequest request = requestList.get(position);
        String datecreation = request.getDatecreation();
        // The date is converted from "yyyy-MM-dd HH:mm:ss.SSS" to "dd-MM-yyyy HH:mm"; if parsing
        // fails, the raw string is shown instead.
        if (datecreation != null) {
            try {
                SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                Date parsed = sourceFormat.parse(request.getDatecreation());

                SimpleDateFormat targetFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");

                datecreation = targetFormat.format(parsed);

            } catch (ParseException e) {
                e.printStackTrace();
                datecreation = request.getDatecreation();
            }
        }

        // White in any letter case, such as "#ffffff", is replaced with gray; any other value goes
        // through Utils.setCardinalInColor before Color.parseColor. getDetailiconcolor must not be
        // null, and this runs on every bind.
        int iconcolor = statusSettings.getDetailiconcolor().toUpperCase().equals("#FFFFFF")? Color.GRAY : Color.parseColor(Utils.setCardinalInColor(statusSettings.getDetailiconcolor()));

        if(request != null) {

            // Each text view is reset to "" when its value is null, so a recycled holder does not
            // keep the previous row's text.
            if (request.getRid() != null) {
                holder.txtRid.setText(request.getRid());
                holder.txtRid.setTextColor(Color.BLACK);
            } else {
                holder.txtRid.setText("");
            }

            if (request.getType() != null) {
                holder.txtType.setText(request.getType());
            } else {
                holder.txtType.setText("");
            }

            // The null check uses the raw getter, while the text shown is the converted
            // datecreation.
            if (request.getDatecreation() != null) {
                holder.txtData.setText(datecreation);
            } else {
                holder.txtData.setText("");
            }

            if (request.getState() != null) {
                holder.txtState.setText(request.getState());
            } else {
                holder.txtState.setText("");
            }

            // The state color is trimmed before parsing, and a malformed value throws. A color left
            // on a recycled holder is cleared to transparent.
            if(request.getStatecolor() != null) {
                holder.txtState.setBackgroundColor(Color.parseColor(request.getStatecolor().trim()));
            } else{
                holder.txtState.setBackgroundColor(Color.TRANSPARENT);
            }

            setDetailIconColor(holder.imgDetail, iconcolor);

            // The listener reads rid, at tap time, from the request bound here; a null rid is put
            // into the Intent as it is.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent openIntent = new Intent(holder.itemView.getContext(), StatusDetailActivity.class);
                    openIntent.putExtra("rid", request.getRid());
                    openIntent.putExtra("moduleid", statusSettings.getModuleid());

                    holder.itemView.getContext().startActivity(openIntent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return requestList.size();
    }

    /**
     * Tints the ImageView's current drawable with SRC_ATOP, which colors its opaque pixels and
     * leaves transparent ones clear. From Android Q the BlendModeColorFilter form is used; earlier
     * versions use the PorterDuff form.
     */
    public void setDetailIconColor(ImageView img, int color){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                BlendModeColorFilter colorFilter = new BlendModeColorFilter(color, BlendMode.SRC_ATOP);
                img.getDrawable().setColorFilter(colorFilter);
            } else {
                img.getDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        } catch (NullPointerException ex) {
            // An ImageView with no drawable returns null from getDrawable; the resulting
            // NullPointerException is caught and only logged, and the icon stays untinted.
            ex.printStackTrace();
        }
    }
}
