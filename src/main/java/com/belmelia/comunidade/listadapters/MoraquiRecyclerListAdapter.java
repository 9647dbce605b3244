/*
 * RecyclerView adapter for a list of Moraqui entries in which a null entry stands for an add tile.
 * getItemViewType chooses the type from that null check, onCreateViewHolder inflates the item or
 * add layout, and onBindViewHolder shows the label and a QR bitmap of the code, or wires up the
 * add tile. Taps go to the OnMoraquiClickListener set by the owner. That listener is read at click
 * time, so it may be set after binding.
 */
package com.belmelia.comunidade.listadapters;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidmads.library.qrgenearator.QRGEncoder;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.WriterException;
import com.belmelia.comunidade.R;
import com.belmelia.comunidade.data.Moraqui;

import java.util.List;

public class MoraquiRecyclerListAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference, not copied; removeItem also changes the caller's list.
     */
    private final List<Moraqui> data;

    public static final int ITEM_TYPE = 0;
    public static final int ADD_TYPE = 1;
    private OnMoraquiClickListener onMoraquiClickListener;

    public MoraquiRecyclerListAdapter(List<Moraqui> data) {
        super();
        this.data = data;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        if (viewType == ITEM_TYPE) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_capture_item, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_capture_add, parent, false);
        }
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder.getItemViewType() == ITEM_TYPE) {
            //get data item
            Moraqui moraqui = getItem(position);
            //get views
            TextView txtLabel = holder.itemView.findViewById(R.id.txtCaptureLabel);
            ImageView imgQR = holder.itemView.findViewById(R.id.imgCaptureQR);
            //set defaults
            txtLabel.setTextColor(Color.BLACK);
            // set item value
            txtLabel.setText(moraqui.getLabel());
            // A 100-pixel QR bitmap is built on every bind; when generateQRCode returns null, the
            // ImageView is given null and shows no image.
            imgQR.setImageBitmap(generateQRCode(moraqui.getCode(), 100));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onMoraquiClickListener != null) {
                        onMoraquiClickListener.onOpenQRCode(moraqui.getLabel(), moraqui.getCode());
                    }
                }
            });
        } else {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onMoraquiClickListener != null) {
                        onMoraquiClickListener.onOpenCapture();
                    }
                }
            });
        }

    }

    @Override
    public int getItemViewType(int position) {
        // A null element at any position becomes an add tile, so the owner places the add entry by
        // inserting null into the list.
        if (data.get(position) != null) {
            return ITEM_TYPE;
        } else {
            return ADD_TYPE;
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * generate a qr code bitmap from a string
     *
     * @param stringToConvert string
     * @param dimension size of the code
     * @return qr code bitmap
     */
    public Bitmap generateQRCode(String stringToConvert, int dimension) {
        Bitmap bitmap = null;
        // A null input and the literal "OUT_OF_BOUNDS" both give a null bitmap without calling the
        // encoder.
        if (stringToConvert == null) {
            return bitmap;
        }
        try {
            if (stringToConvert.equals("OUT_OF_BOUNDS")) {
                return bitmap;
            }
            // The second argument is null and the type is passed as the string "TEXT_TYPE".
            QRGEncoder qrgEncoder = new QRGEncoder(stringToConvert, null, "TEXT_TYPE", dimension);
            // Get the bitmap of the code
            bitmap = qrgEncoder.encodeAsBitmap();
        } catch (WriterException e) {
            // On a WriterException the stack trace is printed and the method still returns null.
            e.printStackTrace();
        }
        return bitmap;
    }

    /** 
     * remove item from table
     * @param pos position
     */
    public void removeItem(int pos) {
        data.remove(pos);
        // notifyItemRemoved updates only that row; pos must be within range, or remove throws
        // IndexOutOfBoundsException.
        notifyItemRemoved(pos);
    }

    /**
     * get moraqui item
     *
     * @param pos position
     * @return moraqui
     */
    public Moraqui getItem(int pos) {
        return data.get(pos);
    }

    /**
     * set on click listener
     *
     * @param onMoraquiClickListener listener
     */
    public void setOnMoraquiClickListener(OnMoraquiClickListener onMoraquiClickListener) {
        this.onMoraquiClickListener = onMoraquiClickListener;
    }

    //View Holder
    static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

        }
    }

    public interface OnMoraquiClickListener {
        void onOpenCapture();

        void onOpenQRCode(String label, String code);
    }
}
