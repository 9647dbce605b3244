/*
 * Reads the requests and the status settings from JSON in the fragment arguments and gives both to
 * the adapter of a vertical list.
 */
package com.belmelia.comunidade.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belmelia.comunidade.listadapters.StatusListAdapter;
import com.belmelia.comunidade.objects.StatusRequest;
import com.belmelia.comunidade.objects.StatusSettings;

import java.util.List;

/**
 * Page 0 of the status screen: the user's requests, each opening its history.
 */
public class StatusListFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both JSON strings must be in the arguments, under requestListJson and
        // statusSettingsJson; with no arguments set, getArguments returns null and this line
        // throws.
        Gson gson = new Gson();
        // The TypeToken keeps the list's element type, which erasure would otherwise lose, so Gson
        // builds StatusRequest objects instead of plain maps.
        List<StatusRequest> requests = gson.fromJson(getArguments().getString("requestListJson"),
                new TypeToken<List<StatusRequest>>() {}.getType());
        StatusSettings statusSettings = gson.fromJson(getArguments().getString("statusSettingsJson"), StatusSettings.class);

        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(new StatusListAdapter(requests, statusSettings));
        return list;
    }
}
