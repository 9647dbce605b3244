/*
 * RecyclerView adapter that shows each ServiceData entry as a SquareButton with its title, a
 * principal-colored label, an optional image and dividers. Tapping a button asks Utils.getNext for
 * an Intent and starts it from the stored activity. A null entry keeps its row but hides the
 * button.
 */
package com.belmelia.comunidade.listadapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belmelia.comunidade.R;
import com.belmelia.comunidade.layouts.SquareButton;
import com.belmelia.comunidade.services.ServiceData;
import com.belmelia.comunidade.utils.ColorUtils;
import com.belmelia.comunidade.utils.ImageUtils;
import com.belmelia.comunidade.utils.Utils;

import java.util.List;

public class MainRecyclerViewAdapter 
	extends RecyclerView.Adapter<MainRecyclerViewAdapter.ViewHolder> {
	
	/**
	 * Held by reference, so changes made by the owner show only after it notifies this adapter.
	 */
	private List<ServiceData> mList;
	private Activity activity;
	
	
	public MainRecyclerViewAdapter(Activity a, List<ServiceData> entryList) {
		mList = entryList;
		activity = a;
	}


    public class ViewHolder extends RecyclerView.ViewHolder {
        SquareButton button;
        
        ViewHolder (View vi) {
            super(vi);
            
            button = vi.findViewById(R.id.btn_item_main);
            
        }
    }
 
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
    	final ServiceData sd = mList.get(position);
        final SquareButton button = holder.button;

        if (sd != null) {

            button.setSelected(true);
            button.setText(sd.getTitle());
            ColorUtils.setLabelColor(button, null, "principal");
            button.setVisibility(View.VISIBLE);

            // Only the first image file is used; a non-null but empty list would make get(0)
            // throw, so callers must pass null or at least one entry.
            if(sd.getImageFiles() != null && sd.getImageFiles().get(0) != null) {
                sd.getImageFiles().get(0).load(ImageUtils.getButtonImageSetter(button));
            } else {
                button.setCompoundDrawables(null);
            }

            // The bottom divider shows on every row except the last two; with 5 items, positions 0
            // to 2 show it and positions 3 and 4 hide it.
            if(position < mList.size() - 2) {
                holder.itemView.findViewById(R.id.bottom_divider).setVisibility(View.VISIBLE);
            } else {
                holder.itemView.findViewById(R.id.bottom_divider).setVisibility(View.GONE);
            }

			// Even positions show divider0 and odd ones make it INVISIBLE, which, unlike GONE,
			// keeps its space in the layout.
			if (position % 2 == 0) {
				holder.itemView.findViewById(R.id.divider0).setVisibility(View.VISIBLE);
			} else {
				holder.itemView.findViewById(R.id.divider0).setVisibility(View.INVISIBLE);

			}

            // A new listener is set on every bind, so a recycled button opens the entry now bound
            // to it, not the one captured earlier.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    click(sd);
                }
            });

            Utils.setDividersColor(holder.itemView, "principal");
        }
        else {
            button.setVisibility(View.GONE);
        }
    }


	@Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recyclerview_main, parent, false);       
        ViewHolder vh = new ViewHolder(v);
        
        return vh;
    }

	@Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Nothing starts when Utils.getNext returns null. "settings" entries also get the
     * "pressed" extra.
     */
    private void click(ServiceData sd) {
		Intent next = Utils.getNext(activity, 0, sd);

		if (next != null) {
			if(sd.getType().equals("settings")) {
				next.putExtra("pressed", true);
			}

			activity.startActivity(next);
		}
	}
}
