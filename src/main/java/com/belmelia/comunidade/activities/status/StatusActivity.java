/*
 * Shows the user's requests of a request-status service in a tabbed ViewPager. Each onStart begins
 * a two-step fetch: first the customer's states, and only when they arrive, the module's requests.
 * The second reply builds the pages on the UI thread with both lists, and the states field carries
 * the first reply over to that step. The adapter is created once and refreshed in place after
 * that, and the tab icon colours follow the selected page.
 */
package com.belmelia.comunidade.activities.status;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.belmelia.comunidade.R;
import com.belmelia.comunidade.connect.DataComm;
import com.belmelia.comunidade.connect.ProcessXml;
import com.belmelia.comunidade.listadapters.StatusMainViewPagerAdapter;
import com.belmelia.comunidade.listeners.ICommFeedback;
import com.belmelia.comunidade.objects.States;
import com.belmelia.comunidade.objects.StatusRequest;
import com.belmelia.comunidade.objects.StatusSettings;
import com.belmelia.comunidade.services.ServiceData;
import com.belmelia.comunidade.utils.ColorUtils;
import com.belmelia.comunidade.utils.LoadingPanelUtil;
import com.belmelia.comunidade.utils.PreferencesUtil;
import com.belmelia.comunidade.utils.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's requests of a request-status service, in three pages (list, map, chart). Each time
 * the screen starts it fetches the customer's states, then the requests, and refreshes the pages.
 */
public class StatusActivity extends AppCompatActivity implements ICommFeedback {

    private ServiceData service;
    private StatusSettings statusSettings;
    private List<States> states;
    private StatusMainViewPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        Utils.setPageImages(this);

        service = (ServiceData) getIntent().getExtras().getSerializable("servicedata");
        // StatusSettings carries the module id and the detail icon colour to the pages; the module
        // id also limits the requests query to this module.
        statusSettings = new StatusSettings(service.getModuleid(), service.getDetailiconcolor());
        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(service.getTitle());
        ColorUtils.setTitleColor(txtTitle, service, "estado");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Back from a request's detail the states may have changed, so this runs on every start.
        DataComm.getStatesByCustomer(this, PreferencesUtil.getCustomer(this));
    }

    @Override
    public void CommCall(String action, boolean success, Object data) {
        // A failed call ends the screen. The last argument is true only while no pages have been
        // shown yet, that is, while adapter is still null.
        if (!success) {
            Utils.finishAndClose(this, getString(R.string.status_error_server), adapter == null);
            return;
        }
        // Both replies are XML strings that are parsed the same way before the action decides
        // which path to read.
        Document doc = ProcessXml.getDocumentFromXmlString((String) data);
        if (action.equals("getstatesbycustomer")) {
            List<States> list = new ArrayList<>();
            NodeList nodes = ProcessXml.getNodeList(doc, "/data/states/state");
            for (int i = 0; i < nodes.getLength(); i++)
                list.add(new States(nodes.item(i)));
            // The states are kept here because the requests arrive in a later call, and both lists
            // are needed to build the pages.
            states = list;
            // Every request of the module: an empty mode asks for all of them, not one rid.
            DataComm.getRequestByRequester(this, PreferencesUtil.getCustomer(this), "", statusSettings.getModuleid());
        } else if (action.equals("getrequestsbyrequester")) {
            final List<StatusRequest> requests = new ArrayList<>();
            NodeList nodes = ProcessXml.getNodeList(doc, "/data/requests/request");
            for (int i = 0; i < nodes.getLength(); i++)
                requests.add(new StatusRequest(nodes.item(i)));
            // The pages are built on the UI thread, as any change to views must be.
            runOnUiThread(new Runnable() {
                public void run() {
                    showPages(states, requests);
                }
            });
        }
    }

    private void showPages(List<States> states, List<StatusRequest> requests) {
        // A reply that arrives after the screen has started finishing is ignored.
        if (isFinishing())
            return;
        LoadingPanelUtil.hidePanel(this);
        final ViewPager viewPager = findViewById(R.id.viewpager);
        final TabLayout tabs = findViewById(R.id.tabs);
        // On the first reply the adapter, tabs and page listener are set up. On later replies,
        // such as after returning from a detail, only the data is replaced.
        if (adapter != null) {
            // The adapter recreates its pages, which read the new bundle; the tabs are rebuilt too.
            adapter.updateBundle(states, requests, statusSettings);
            adapter.notifyDataSetChanged();
        } else {
            adapter = new StatusMainViewPagerAdapter(getSupportFragmentManager(), states, requests, statusSettings);
            viewPager.setAdapter(adapter);
            tabs.setupWithViewPager(viewPager);
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    colorTabs(tabs, position);
                }
            });
        }
        // The icons are set again every time, because the tabs are rebuilt whenever the adapter's
        // data changes.
        adapter.setTabsIcons(tabs);
        // The page already on screen gets no onPageSelected call, so its tab is coloured here
        // directly.
        colorTabs(tabs, viewPager.getCurrentItem());
    }

    /**
     * The current page's icon takes the service's colour, the others are gray.
     */
    private void colorTabs(TabLayout tabs, int position) {
        // Color.BLACK is passed as the fallback colour. For example, at position 1 the second tab
        // takes this colour and the first and third are gray.
        int selected = ColorUtils.getColor(service.getColor(), Color.BLACK);
        adapter.setTabsIconsColor(tabs, position == 0 ? selected : Color.GRAY,
                position == 1 ? selected : Color.GRAY, position == 2 ? selected : Color.GRAY);
    }
}
