package com.belmelia.comunidade.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belmelia.comunidade.R;
import com.belmelia.comunidade.connect.DataList;
import com.belmelia.comunidade.globals.Globals;
import com.belmelia.comunidade.listadapters.MainRecyclerViewAdapter;
import com.belmelia.comunidade.service.DataService;
import com.belmelia.comunidade.utils.Utils;

/**
 * Main screen: the customer's services, from the stored customer information, as a two-column
 * grid of buttons; a tap opens the service's screen (Utils.getNext).
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        Utils.setPageImages(this, true);

        RecyclerView services = findViewById(R.id.recyclerview_main);
        services.setLayoutManager(new GridLayoutManager(this, 2));
        services.setAdapter(new MainRecyclerViewAdapter(this, DataList.getServices()));

        // Sends the stored requests and replays the offline queue while the app runs.
        startService(new Intent(this, DataService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Globals.setCurrentActivity(this);
    }
}
