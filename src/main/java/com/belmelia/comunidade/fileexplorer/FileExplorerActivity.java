/*
 * Shows one folder at a time: show fills the list and sets current, and Back walks current up
 * until it reaches root, the parent of the files folder.
 */
package com.belmelia.comunidade.fileexplorer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Debug browser of the app's own files (its data folder): a folder lists its entries, a tap on
 * a subfolder opens it and Back returns to the parent.
 */
public class FileExplorerActivity extends Activity {
    private File root;
    private File current;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = getFilesDir().getParentFile();
        list = new ListView(this);
        setContentView(list);
        show(root);
    }

    private void show(File folder) {
        current = folder;
        setTitle(folder.getPath());
        // listFiles gives null for a folder it cannot read, and that folder is shown as an empty
        // list instead of crashing.
        File[] found = folder.listFiles();
        final List<File> files = found == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(found));
        // File ordering compares the full paths, so entries sort by name as text, with no grouping
        // of folders first.
        Collections.sort(files);
        List<String> names = new ArrayList<>();
        for (File file : files)
            names.add(file.isDirectory() ? file.getName() + "/" : file.getName() + " (" + file.length() + " bytes)");
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // The listener reads from the files list built here, whose order matches names, so a
        // tapped position picks the right entry; taps on plain files do nothing.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (files.get(position).isDirectory())
                    show(files.get(position));
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (current.equals(root))
            super.onBackPressed();
        else
            show(current.getParentFile());
    }
}
