package com.belmelia.comunidade.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belmelia.comunidade.objects.States;
import com.belmelia.comunidade.objects.StatusRequest;
import com.belmelia.comunidade.utils.ColorUtils;

import java.util.List;

/**
 * Page 2 of the status screen: one bar per state, in the state's colour, as long as its share of
 * the largest count, followed by the number of requests in that state.
 */
public class StatusChartFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Gson gson = new Gson();
        List<States> states = gson.fromJson(getArguments().getString("statesListJson"),
                new TypeToken<List<States>>() {}.getType());
        List<StatusRequest> requests = gson.fromJson(getArguments().getString("requestListJson"),
                new TypeToken<List<StatusRequest>>() {}.getType());

        // A request counts under the state whose title it carries.
        int[] counts = new int[states.size()];
        int max = 0;
        for (int i = 0; i < states.size(); i++) {
            for (StatusRequest request : requests)
                if (states.get(i).getTitle().equals(request.getState()))
                    counts[i]++;
            max = Math.max(max, counts[i]);
        }

        Context context = inflater.getContext();
        LinearLayout chart = new LinearLayout(context);
        chart.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(context, 16);
        chart.setPadding(pad, pad, pad, pad);
        for (int i = 0; i < states.size(); i++)
            chart.addView(row(context, states.get(i), counts[i], max));
        ScrollView scroll = new ScrollView(context);
        scroll.addView(chart);
        return scroll;
    }

    /**
     * Title, bar and count on one line; the bar and the empty rest share the line's free width
     * in the ratio count : max - count.
     */
    private View row(Context context, States state, int count, int max) {
        LinearLayout row = new LinearLayout(context);
        row.setPadding(0, dp(context, 4), 0, dp(context, 4));

        TextView title = new TextView(context);
        title.setText(state.getTitle());
        row.addView(title, new LinearLayout.LayoutParams(dp(context, 110), ViewGroup.LayoutParams.WRAP_CONTENT));

        View bar = new View(context);
        bar.setBackgroundColor(ColorUtils.getColor(state.getColor(), Color.GRAY));
        row.addView(bar, new LinearLayout.LayoutParams(0, dp(context, 20), count));
        row.addView(new View(context), new LinearLayout.LayoutParams(0, dp(context, 20), max - count));

        TextView number = new TextView(context);
        number.setText(String.valueOf(count));
        number.setPadding(dp(context, 8), 0, 0, 0);
        row.addView(number, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    private static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
}
