/*
 * Builds a side drawer that lists the titles of the customer's services, read from the stored
 * customer information, and wires the drawer's list and open button. onCreateDrawer reads the
 * services on the calling thread and then builds the adapter and listeners on the UI thread. A
 * subclass must call it after setting a layout that holds the drawer views, or nothing is wired. A
 * tap on a row closes the drawer and starts the screen that Utils.getNext chooses for that
 * service.
 */
package com.belmelia.comunidade.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.belmelia.comunidade.R;
import com.belmelia.comunidade.connect.DataList;
import com.belmelia.comunidade.services.ServiceData;
import com.belmelia.comunidade.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the service screens with a side drawer listing the customer's services. It sets no
 * content view: the subclass's layout holds drawer_layout, its left_drawer list and the
 * open_drawer button.
 */
public class NavigationDrawerActivityBase extends Activity {

    /**
     * Fills the drawer; callable from any thread.
     */
    public void onCreateDrawer(final ServiceData current) {
        // The list is read once, and the click listener indexes into this same list, so each row
        // position matches the title built from it below.
        final List<ServiceData> services = DataList.getServices();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
                ListView list = findViewById(R.id.left_drawer);
                // If the layout lacks the drawer or its list, the method does nothing at all, and
                // the open button is not wired either.
                if (drawerLayout == null || list == null)
                    return;
                List<String> titles = new ArrayList<>();
                for (ServiceData service : services)
                    titles.add(service.getTitle());
                // Titles are added in service order, so list position i is services.get(i).
                list.setAdapter(new ArrayAdapter<>(NavigationDrawerActivityBase.this, android.R.layout.simple_list_item_1, titles));
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        drawerLayout.closeDrawers();
                        // Utils.getNext may return null, in which case no screen is started.
                        Intent next = Utils.getNext(NavigationDrawerActivityBase.this, 0, services.get(position));
                        // As on the main screen's grid, a "settings" entry opens the settings.
                        if (next != null && "settings".equals(services.get(position).getType()))
                            next.putExtra("pressed", true);
                        if (next != null)
                            startActivity(next);
                    }
                });
                // The open button is optional: without it the drawer can still be opened by
                // swiping.
                View open = findViewById(R.id.open_drawer);
                if (open != null) {
                    open.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            drawerLayout.openDrawer(Gravity.START);
                        }
                    });
                }
            }
        });
    }
}
