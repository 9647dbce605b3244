/*
 * Keeps process-wide static state for the app: the application context, whether any activity is in
 * the foreground, a pending bitmap and photo path pair, and a landmark list. onCreate fills the
 * context, opens the database helper, listens for the network when offline, watches the process
 * lifecycle and stores the messaging token in default preferences. getServer works out the server
 * domain, first from preferences and then from the saved hierarchy JSON, and writes the chosen
 * server back to preferences. The static accessors that read preferences depend on onCreate having
 * set the context first.
 */
package com.belmelia.comunidade.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.belmelia.comunidade.cache.CachedData;
import com.belmelia.comunidade.data.DBHelper;
import com.belmelia.comunidade.data.response.hierarchy.Descendant;
import com.belmelia.comunidade.data.response.hierarchy.HierarchyResponse;
import com.belmelia.comunidade.listeners.ICommFeedback;
import com.belmelia.comunidade.services.LandmarkData;
import com.belmelia.comunidade.utils.NetworkUtils;
import com.belmelia.comunidade.utils.PreferencesUtil;
import com.belmelia.comunidade.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class App extends MultiDexApplication implements LifecycleObserver, ICommFeedback
{
    /**
     * Set once in onCreate; getServer and setServerPrefs pass it to preferences, so they must not
     * run before the application is created.
     */
    private static Context      context;
    /**
     * Tracks the whole process, not one screen: it is true from the process ON_START until
     * ON_STOP.
     */
    private static boolean      isAppVisible;
    private static String       server;
    private static Bitmap       saveBitmap;
    private static String       savePhotoPath;
    private static List<LandmarkData> landmarkData;

    /**
     * Stores the bitmap and its path as one pending pair; each call replaces both, and the getters
     * return null until the first call.
     */
    public static void save (Bitmap bitmap, String path)
    {
        saveBitmap = bitmap;
        savePhotoPath = path;
    }

    public static Bitmap getBitmap() { return saveBitmap; }

    public static String getSavePhotoPath()
    {
        return savePhotoPath;
    }

    public static List<LandmarkData> getLandmarkData() {
        return landmarkData;
    }

    public static void setLandmarkData(List<LandmarkData> landmarkData) {
        App.landmarkData = landmarkData;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        context = getApplicationContext();
        DBHelper.get(context);
        // The app registers itself as the callback only when no network is available at startup.
        if (!NetworkUtils.networkAvailable())
            NetworkUtils.setNetworkCallback(this);

        // Registering here makes appInForeground and appInBackgroud run for process-wide start and
        // stop events.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        messaging.getToken().addOnCompleteListener(new OnCompleteListener<String>()
        {
            @Override
            public void onComplete(Task<String> task) {
                // A failed or empty token result leaves any previously stored "key_firebaseid"
                // unchanged.
                if (!task.isSuccessful())
                   return;
                if (task.getResult() == null)
                   return ;
                String token = task.getResult();
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("key_firebaseid", token);
                editor.apply();

            }
        });
    }

    /**
     * Seeds the cache from bundled assets; each request array becomes a file key, e.g.
     * {"configinfo", "MORAQUI"} is written as cachedir/configinfo-MORAQUI.cache. The hierarchy
     * JSON goes to preferences instead, where getServer reads it.
     */
    private void setCachedData()
    {
        String customerInfo = Utils.getFromAssets(this, "xml/moraqui_customer_info");
        String configInfo = Utils.getFromAssets(this, "xml/moraqui_config_info");
        String news = Utils.getFromAssets(this, "xml/moraqui_news_111295");
        String loadAreas = Utils.getFromAssets(this, "xml/moraqui_load_area");
        String hierarchy = Utils.getFromAssets(this, "json/moraqui_hierarchy");
        String [] sConfigInfo = new String [] {"configinfo", "MORAQUI"};
        String [] sCustomerInfo = new String [] {"customerinfo", "MORAQUI"};
        String [] sNews = new String [] {"getnews", "MORAQUI", "208049", "0" , "10", "N"};
        String [] sLoadAreas = new String [] {"loadareas", "MORAQUI"};
        PreferencesUtil.saveHierarchyJson(getApplicationContext(), hierarchy);
        CachedData cachedData = new CachedData();
        cachedData.setCachedDataArray(sConfigInfo);
        cachedData.writeData(configInfo);
        cachedData = new CachedData();
        cachedData.setCachedDataArray(sCustomerInfo);
        cachedData.writeData(customerInfo);
        cachedData = new CachedData();
        cachedData.setCachedDataArray(sNews);
        cachedData.writeData(news);
        cachedData = new CachedData();
        cachedData.setCachedDataArray(sLoadAreas);
        cachedData.writeData(loadAreas);

    }

    private void setImages()
    {
        String [] pictureAssets = Utils.getFromAssetsPath(this, "images");
        for (String name : pictureAssets)
        {
            // The name splits at its first dot, so "photo.v2.png" gives the name "photo" and the
            // extension "v2.png".
            String fName = name.substring(0, name.indexOf("."));
            String ext = name.substring(name.indexOf(".")+1);
            Utils.saveImagesFromAssets(this, fName, ext);
        }
    }


    /**
     * A stored domain name wins. The hierarchy is consulted only when that name is empty and the
     * app is configured, and then the chosen descendant is written back so later calls take the
     * fast path.
     */
    public static String getServer()
    {
        server = PreferencesUtil.getDomainName(context);
        if ((server == null || server.isEmpty()) && Utils.appConfigured())
        {
            List<Descendant>descendantList = new ArrayList<>();
            String jsonHierarchy = PreferencesUtil.getHierarchyJson(context);
            if (jsonHierarchy != null && !jsonHierarchy.isEmpty())
            {
                HierarchyResponse response = new Gson().fromJson(jsonHierarchy, HierarchyResponse.class);
                descendantList = Utils.getAllDescendants(response.getHierarchies());
            }
            // If the hierarchy is missing or has no descendants, nothing changes and the empty or
            // null stored value is returned.
            if (!descendantList.isEmpty()) {
                // A single descendant is taken as is. With several, the first one whose name
                // matches the stored server name and whose sigla matches the stored customer is
                // chosen.
                if (descendantList.size() != 1)
                {
                    String servername = PreferencesUtil.getServerName(context);
                    String sigla = PreferencesUtil.getCustomer(context);

                    for (Descendant desc : descendantList) {
                        if (servername.equals(desc.getName())) {
                            if (sigla.equals(desc.getSigla().toString())) {
                                setServerPrefs(desc);
                                break;
                            }
                        }
                    }
                    // If no descendant matched, all four server preferences are reset to empty, so
                    // the caller gets an empty server and the next call searches again.
                    if (server == null || server.isEmpty()) {
                        PreferencesUtil.setServerName(context, "");
                        PreferencesUtil.setDomainName(context, "");
                        PreferencesUtil.setCustomer(context, "");
                        PreferencesUtil.setCustomerName(context, "");
                    }
                }
                else
                    setServerPrefs(descendantList.get(0));
            }
        }
        return server;
    }

    /**
     * The descendant's name is stored as both the server name and the customer name. The static
     * server is set here so that getServer returns the new domain without reading preferences
     * again.
     */
    private static void setServerPrefs(Descendant desc) {
        PreferencesUtil.setServerName(context, desc.getName());
        PreferencesUtil.setDomainName(context, desc.getDomain());
        PreferencesUtil.setCustomer(context, desc.getSigla().toString());
        PreferencesUtil.setCustomerName(context, desc.getName());
        server = desc.getDomain();
    }

    public static String getServerAddress()
    {
        // Retira o servico do endereco do servidor
        String serverAddress = getServer();
        String service = "/service";
        // Only a trailing "/service" is removed, e.g. "host/api/service" -> "host/api". Without a
        // server the result is null.
        if (serverAddress != null && serverAddress.endsWith(service))
        {
            int index = serverAddress.lastIndexOf(service);
            serverAddress = serverAddress.substring(0, index);
        }
        return serverAddress;
    }

    public static Context getAppContext()
    {
        return context;
    }

    public static boolean isAppVisible()
    {
        return isAppVisible;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void appInForeground(){
        isAppVisible = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void appInBackgroud(){
        isAppVisible = false;
    }

    @Override
    public void CommCall(String command, boolean success, Object obj) {

        if (command.equals("customerinfo"))
        {
        }
    }
}
