/*
 * Links an image being loaded with the view or map marker that should show it, and applies the
 * bytes once they arrive. containerType picks the action: some types refresh an adapter so the
 * list redraws, and others decode the bitmap and set it directly on the held Button, LinearLayout,
 * RelativeLayout, ImageView or Marker. The container is held only through a WeakReference, so a
 * handler that outlives its view does not keep that view in memory. All work is posted to the main
 * thread, where views and markers must be changed.
 */
package com.belmelia.comunidade.objects;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.belmelia.comunidade.services.ImageFile;

import java.lang.ref.WeakReference;

public class ImageToViewHandler {
    private BaseAdapter baseAdapter;
    private RecyclerView.Adapter recyclerViewAdapter;
    private ImageFile imageFile;
    /**
     * Cleared by the garbage collector once nothing else holds the container, so each direct
     * update first checks get() for null.
     */
    private WeakReference<Object> containerReference;
    /**
     * Compared only against lowercase literals; any type not listed makes refreshViewHandler do
     * nothing.
     */
    private String containerType;

    /**
     * For the button and imageview types, a non-null adapter takes priority over the held view:
     * the adapter is refreshed and the view itself is left alone.
     */
    public ImageToViewHandler(ImageFile imageFile, Object container, String containerType, BaseAdapter baseAdapter, RecyclerView.Adapter recyclerViewAdapter) {
        this.baseAdapter = baseAdapter;
        this.recyclerViewAdapter = recyclerViewAdapter;
        setImageFile(imageFile);
        setContainerReference(new WeakReference<>(container));
        setContainerType(containerType);
    }
    /**
     * imageId and the image file must both be non-null. Matching is by image id.
     */
    public boolean contains(String imageId) {
        return imageId.equals(getImageFile().getId());
    }

    public ImageFile getImageFile() {
        return imageFile;
    }

    public void setImageFile(ImageFile imageFile) {
        this.imageFile = imageFile;
    }

    public WeakReference<Object> getContainerReference() {
        return containerReference;
    }

    public void setContainerReference(WeakReference containerReference) {
        this.containerReference = containerReference;
    }

    public String getContainerType() {
        return containerType;
    }

    public void setContainerType(String containerType) {
        this.containerType = containerType;
    }

    /**
     * May be called from any thread, because the branches run later on the main looper. The image
     * is used only by the branches that set a view directly, and a null or empty array leaves
     * those views unchanged.
     */
    public void refreshViewHandler(final byte[] image) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run(){
                if ("squarebutton".equals(getContainerType())) {
                    // squarebutton always goes through baseAdapter, even when only
                    // recyclerViewAdapter was given.
                    baseAdapter.notifyDataSetChanged();
                } else if ("button".equals(getContainerType()) && ((baseAdapter != null) || (recyclerViewAdapter != null))) {
                    // When both adapters are set, only baseAdapter is refreshed.
                    if (baseAdapter != null)
                        baseAdapter.notifyDataSetChanged();
                    else
                        recyclerViewAdapter.notifyDataSetChanged();
                } else if ("button".equals(getContainerType()) && ((baseAdapter == null) && (recyclerViewAdapter == null))) {
                    // Each call decodes the whole byte array into a new bitmap. The cast must
                    // match the container type given to the constructor, or a ClassCastException
                    // is thrown on the main thread.
                    if ((getContainerReference() != null) && (getContainerReference().get() != null) && (image != null) && (image.length != 0)) {
                        ((Button) getContainerReference().get()).setBackground(new BitmapDrawable(BitmapFactory.decodeByteArray(image, 0, image.length)));
                    }
                } else if ("linearlayout".equals(getContainerType())) {
                    if ((getContainerReference() != null) && (getContainerReference().get() != null) && (image != null) && (image.length != 0))
                        ((LinearLayout) getContainerReference().get()).setBackground(new BitmapDrawable(BitmapFactory.decodeByteArray(image, 0, image.length)));
                } else if ("imageview".equals(getContainerType()) && ((baseAdapter == null) && (recyclerViewAdapter == null))) {
                    // Besides setting the drawable, this branch makes the ImageView visible, so
                    // the view can stay hidden until its image loads.
                    if ((getContainerReference() != null) && (getContainerReference().get() != null) && (image != null) && (image.length > 0)) {
                        ((ImageView) getContainerReference().get()).setImageDrawable(new BitmapDrawable(BitmapFactory.decodeByteArray(image, 0, image.length)));
                        ((ImageView) getContainerReference().get()).setVisibility(View.VISIBLE);
                    }
                } else if ("imageview".equals(getContainerType()) && ((baseAdapter != null) || (recyclerViewAdapter != null))) {
                    if (baseAdapter != null)
                        baseAdapter.notifyDataSetChanged();
                    else
                        recyclerViewAdapter.notifyDataSetChanged();
                } else if ("relativelayout".equals(getContainerType())) {
                    if ((getContainerReference() != null) && (getContainerReference().get() != null) && (image != null) && (image.length != 0))
                        ((RelativeLayout) getContainerReference().get()).setBackground(new BitmapDrawable(BitmapFactory.decodeByteArray(image, 0, image.length)));
                } else if ("marker".equals(getContainerType()) && (getContainerReference() != null)) {
                    if ((getContainerReference().get() != null) && (image != null)  && (image.length != 0)) {
                        ((Marker) getContainerReference().get()).setIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeByteArray(image, 0, image.length)));
                    }
                }
            }
            });
    }
}
