/*
 * Runs the app's start-up screen: it asks for location, sends the device id, platform, app id,
 * version code and last known position to the server, and acts on the hierarchy answer. A version
 * that is too old stops start-up with an update dialog. Otherwise it loads the customer's
 * information, or configures a customer first when none is set. After that it plays a slideshow of
 * the splash and descript images until none is left, then opens the main activity. Control moves
 * through server answers that all arrive in CommCall, told apart by their call name. The image
 * list, the current image, the touch flag and the loaded, configpressed and isConfig flags are
 * shared by those callbacks, the click handlers and the delayed runnable.
 */
package com.belmelia.comunidade.activities.settings;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.belmelia.comunidade.BuildConfig;
import com.belmelia.comunidade.R;
import com.belmelia.comunidade.application.App;
import com.belmelia.comunidade.connect.DataComm;
import com.belmelia.comunidade.connect.ProcessXml;
import com.belmelia.comunidade.data.Coords;
import com.belmelia.comunidade.data.DBHelper;
import com.belmelia.comunidade.data.GeoJson.Feature;
import com.belmelia.comunidade.data.GeoJson.Geometry;
import com.belmelia.comunidade.data.GeoJson.ServappRequest;
import com.belmelia.comunidade.data.response.hierarchy.Descendant;
import com.belmelia.comunidade.data.response.hierarchy.HierarchyResponse;
import com.belmelia.comunidade.data.response.hierarchy.Version;
import com.belmelia.comunidade.descripts.Descript;
import com.belmelia.comunidade.globals.Config;
import com.belmelia.comunidade.globals.Globals;
import com.belmelia.comunidade.listeners.ICommFeedback;
import com.belmelia.comunidade.objects.PubImage;
import com.belmelia.comunidade.services.ImageFile;
import com.belmelia.comunidade.services.InterestEntry;
import com.belmelia.comunidade.utils.CustomToastUtils;
import com.belmelia.comunidade.utils.ImageUtils;
import com.belmelia.comunidade.utils.InterestUtils;
import com.belmelia.comunidade.utils.LocationUtils;
import com.belmelia.comunidade.utils.NetworkUtils;
import com.belmelia.comunidade.utils.PreferencesUtil;
import com.belmelia.comunidade.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Acts as the ICommFeedback for every DataComm request it makes, and as the LocationListener for
 * the single location update started in checkLocationActive.
 */
public class StartupActivity extends AppCompatActivity implements ICommFeedback, LocationListener {
    private final Context context = this;
    private final Activity act = this;
    /**
     * Created while the activity is built, so the slideshow runnable it posts runs on the thread
     * that built the activity.
     */
    private Handler handler = new Handler();

    /**
     * Seconds left for startApplication to wait for the splash answer. It is decremented and never
     * reset.
     */
    private int waiting = 10;

    /**
     * Image on screen. The touch handlers pause and resume its counter, and they show its link.
     */
    private PubImage currentImage = null;

    /**
     * Slideshow queue. addImage fills it from the splash and descript answers, and showLoadingApp
     * reads it in order.
     */
    List<PubImage> images = new ArrayList<>();
    /**
     * The open info popup, or null when none is showing. Tapping the layout or the popup text
     * dismisses it.
     */
    private PopupWindow popupInfo = null;
    /**
     * Toggled by each tap on the screen or on the popup text. While true, the current image's
     * counter is not advanced.
     */
    private boolean imagemTocada = false;

    /**
     * Set by the customer splash answer. It ends the wait in startApplication early.
     */
    private boolean loaded = false;

    /**
     * Set by onClickConfig. The next slideshow tick finishes this activity instead of showing
     * another image or opening the main screen.
     */
    private boolean configpressed = false;

    /**
     * Marks that startConfig chose the only customer automatically, so the next customer info
     * answer also runs first-time set-up.
     */
    private boolean isConfig = false;

    /**
     * Kept so a timer left over from an earlier onStart can be cancelled before a new one starts.
     */
    private CountDownTimer locationFoundTimer;

    /**
     * Each run shows the next image, and that schedules this runnable again. The slideshow runs
     * until showLoadingApp finds no unshown image.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            showLoadingApp();
        }
    };

    private final int REQUEST_STORAGE_STATE = 2;
    private String[] PERMISSIONS_STORAGE_STATE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // requestWindowFeature must come before setContentView, or Android throws when the window
        // is set up.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_startup);

        hideActionBar();

        // Done in onCreate so an id exists before onStart leads to getServer, which sends it.
        setDeviceId();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, including a return from the location settings screen. Start-up
        // therefore checks again after the user turns GPS on.
        checkLocation();
    }

    /**
     * Creates the identifier once. An empty stored id gets a new random UUID, and later launches
     * keep the stored one.
     */
    private void setDeviceId() {
        if (PreferencesUtil.getDeviceId(this).isEmpty()) {
            PreferencesUtil.setDeviceId(this, UUID.randomUUID().toString());
        }
    }

    private void hideActionBar() {
        try {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }


    }

    /**
     * Without a network, no hierarchy request is sent. A null hierarchy answer is stored and
     * doStartup runs at once, so the version check in CommCall is skipped.
     */
    private void getServer() {
        if(NetworkUtils.networkAvailable()) {
            String deviceid;
            // In test mode the fixed identifier below is sent instead of the stored one.
            if (PreferencesUtil.getTestIdentifier(context)) {
                deviceid = "MMMM-MMMMMMMM-MMMM";
            } else {
                deviceid = PreferencesUtil.getDeviceId(this);
            }

            // Reads the fix stored by onLocationChanged. When there is none, the request carries
            // the point 0, 0, 0. Geometry takes longitude first, then latitude, then altitude.
            Coords coord = PreferencesUtil.getLastLocation(getApplicationContext());
            Geometry geometry;

            if (coord != null) {
                geometry = new Geometry(coord.getLongitude(), coord.getLatitude(), coord.getAltitude());
            } else {
                geometry = new Geometry(0D, 0D, 0D);
            }

            // The answer arrives in CommCall as "hierarchy". The app version is sent to the
            // server, the same value compared there.
            DataComm.getHierarchy(this, new ServappRequest(deviceid, System.getProperty("os.name"), Build.DEVICE, BuildConfig.APPLICATION_ID, BuildConfig.VERSION_CODE, new Feature(geometry, null)));
        }else{
            // Records under "hierarchy" a null answer stamped with the current time.
            saveHierarchy();
            doStartup();
        }

    }

    /**
     * Stores the web service result for "hierarchy" with no content and the current time in
     * milliseconds.
     */
    private void saveHierarchy(){
        final long now = System.currentTimeMillis();
        DBHelper.get().saveWebservice("hierarchy", null, now);
    }

    /**
     * Reached after the version check passes, or directly when offline. It leads either to a
     * customer info request or to startConfig.
     */
    private void doStartup(){
        // A customer short name passed in the launching intent replaces the stored customer, but
        // only when Utils accepts it for this activity.
        String customerShortName = getIntent().getStringExtra("customer_shortname");

        if(customerShortName!=null && !customerShortName.isEmpty()){
            if(Utils.getInstance().isCustomerValid(act, customerShortName)){
                PreferencesUtil.setCustomer(getApplicationContext(), customerShortName);
            }
        }

        // A configured app asks for its customer's information, and the answer arrives in CommCall
        // as "customerinfo". An app that is not configured picks a customer from the stored
        // hierarchy.
        if(Utils.appConfigured()) {
            DataComm.getCustomerInfo(this, this, PreferencesUtil.getCustomer(this), null);
        } else{
            startConfig();
        }
    }

    /**
     * Sends three requests whose answers come back in CommCall as "loadareas", "customersplash"
     * and "loaddescripts". It then waits for the splash answer before it sets up touch handling
     * and starts the slideshow on the UI thread.
     */
    private void startApplication(final String shortname){

        // The directories are created first, so there is space for the files the following
        // downloads may bring.
        Utils.createApplicationDirs(this);
        DataComm.getCustomerAreas(this, shortname);
        ImageFile app = new ImageFile(Globals.getAppImageFile("splash"));
        // The id of the splash image file is sent with the request.
        DataComm.getCustomerSplash(this, shortname, app.getId() + "");

        DataComm.getDescripts(this, shortname, "PUBENTRY");


        // The pre-decrement makes at most 9 one-second sleeps: waiting goes from 10 to 9, and the
        // loop stops when it reaches 0. The loop ends sooner once "customersplash" has set loaded.
        // An interruption only shortens that second.
        while (--waiting > 0) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            if (loaded)
                break;
        }


        // The views and the first slideshow step have to run on the UI thread, because this method
        // may be running elsewhere while it waits.
        runOnUiThread(new Runnable() {

            public void run() {
                // Each tap on the background switches between paused and running for the current
                // image and opens or closes its info popup.
                final RelativeLayout rl = findViewById(R.id.startuplayout);
                rl.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg) {
                        // showLoadingApp only picks images whose getShown() is 0. Resetting when
                        // paused and incrementing when resumed decide whether the current image
                        // counts as shown.
                        imagemTocada = !imagemTocada;

                        //pausa o contador para fazer o tempo total igual ao configurado
                        if (imagemTocada && currentImage != null) {
                            currentImage.resetShown();

                        }

                        if (currentImage != null && !imagemTocada) {
                            currentImage.incShown();
                        }

                        // Removendo o popup ao trocar de imagem
                        if (popupInfo != null && !imagemTocada) {
                            // Untouching always closes an open popup, even when the current image
                            // has changed.
                            popupInfo.dismiss();
                            popupInfo = null;
                        }

                        // With no current image there is nothing to describe, so the tap only
                        // closes a leftover popup.
                        if (currentImage == null && popupInfo != null) {
                            popupInfo.dismiss();
                            popupInfo = null;
                            return;
                        }

                        if (currentImage == null) {
                            return;
                        }

                        // A popup is opened only on the tap that sets the touch flag, and only
                        // when none is open.
                        if (popupInfo == null && imagemTocada) {
                            //start popup

                            LayoutInflater inflater = (LayoutInflater) act
                                    .getSystemService(LAYOUT_INFLATER_SERVICE);

                            View layout = inflater.inflate(R.layout.startup_popup,
                                    null);

                            popupInfo = new PopupWindow(layout,
                                    WindowManager.LayoutParams.WRAP_CONTENT,
                                    WindowManager.LayoutParams.WRAP_CONTENT);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                popupInfo.setElevation(5.0f);

                            }

                            TextView tv = layout.findViewById(R.id.link);
                            // The link row appears only for a link that is not blank after
                            // trimming. The link is put into an HTML anchor, and
                            // LinkMovementMethod makes it clickable.
                            if (currentImage.getLink() != null && currentImage.getLink().trim().length() > 0) {
                                tv.setVisibility(View.VISIBLE);
                                tv.setClickable(true);
                                tv.setMovementMethod(LinkMovementMethod.getInstance());
                                tv.setLinkTextColor(Color.BLUE);

                                tv.setText(Html.fromHtml("<a href='" + currentImage.getLink() + "'>Clique para mais detalhes</a>"));
                            } else {
                                tv.setVisibility(View.GONE);
                            }

                            // A tap on the popup text works like a second tap on the background:
                            // it resumes the counter and closes the popup.
                            tv = layout.findViewById(R.id.texto);

                            tv.setClickable(true);
                            tv.setMovementMethod(LinkMovementMethod.getInstance());
                            tv.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    imagemTocada = !imagemTocada;

                                    //pausa o contador para fazer o tempo total igual ao configurado
                                    if (imagemTocada && currentImage != null) {
                                        currentImage.resetShown();

                                    }

                                    if (currentImage != null && !imagemTocada) {
                                        currentImage.incShown();
                                    }

                                    popupInfo.dismiss();
                                    popupInfo = null;
                                }
                            });

                            // display the popup at the bottom
                            popupInfo.showAtLocation(rl, Gravity.BOTTOM, 0, 0);
                            //end popup

                        }
                    }
                });

                // The configuration button appears only after the wait ends, and the first
                // slideshow step follows at once.
                findViewById(R.id.btnConfig).setVisibility(View.VISIBLE);
                showLoadingApp();

            }
        });
    }

    /**
     * Configures a customer from the hierarchy JSON stored by the last hierarchy answer. Several
     * descendants open the hierarchy picker, and a single one is chosen without asking.
     */
    private void startConfig(){

        String json = PreferencesUtil.getHierarchyJson(context);
        // Without a stored hierarchy, or one with no descendants, this method does nothing.
        if (json != null && !json.isEmpty()) {

            Gson gson = new Gson();
            HierarchyResponse hierarchyResponse = gson.fromJson(json, HierarchyResponse.class);

            List<Descendant> descendants = Utils.getAllDescendants(hierarchyResponse.getHierarchies());

            // With more than one descendant the user must choose. The picker opens with
            // "notReady", and this screen finishes.
            if (descendants.size() > 1) {
                Intent intent = new Intent(StartupActivity.this, HierarchyActivity.class);
                intent.putExtra("notReady", true);
                startActivity(intent);
                finish();
            } else if (!descendants.isEmpty()) {
                // The only descendant is written to the default preferences. Its name is stored as
                // both server and customer name, a random UUID goes under key_email, and "s" goes
                // under key_assentimento.
                Descendant descendant = descendants.get(0);
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(StartupActivity.this);
                SharedPreferences.Editor editor = sharedPref.edit();

                editor.putString("key_customer", descendant.getSigla().toString());
                editor.putString("key_server", descendant.getName());
                editor.putString("key_domain", descendant.getDomain());
                editor.putString("key_customername", descendant.getName());
                editor.putString("key_email", UUID.randomUUID().toString());
                editor.putString("key_assentimento", "s");
                editor.apply();

                // The answer returns to CommCall as "customerinfo". isConfig makes that answer
                // also set the first-time interests flag.
                DataComm.getCustomerInfo(this, this, descendant.getSigla().toString(), "s");
                isConfig = true;
            }

        }
    }

    /**
     * Each call shows the first image that is loaded and not yet counted as shown, then posts the
     * runnable again after that image's seconds. When no image qualifies, the main activity opens.
     * Synchronized with addImage because the answers and this method use the same list.
     */
    private synchronized void showLoadingApp(){
        if (configpressed) {
            finish();
            return;
        }
        // Because images are scanned in list order, splash images added at index 0 come before
        // descript images. For example, with a splash of 5 s and a descript of 8 s, the main
        // screen opens about 13 s after the first step.
        PubImage newImage = null;
        for (PubImage image : images) {
            if (image.getShown() == 0 && image.isLoaded()) {
                newImage = image;
                break;
            }
        }

        if (newImage != null) {
            final RelativeLayout rl = findViewById(R.id.startuplayout);
            currentImage = newImage;

            if (rl != null) {
                // A drawable logo is set directly as the background. Otherwise the image file
                // loads itself into the layout's background through the setter.
                if (newImage.getLogo() == null) {
                    if (newImage.getImage() != null) {
                        newImage.getImage().load(ImageUtils.getViewGroupBackgroudSetter(rl));
                    }
                } else {
                    rl.setBackground(newImage.getLogo());
                }
            }

            // For example, 5 seconds gives a delay of 5000 ms before the next image is chosen.
            handler.postDelayed(runnable, newImage.getSeconds() * 1000);
            // A paused image is not counted, so its full time applies again once it is untouched.
            if (!imagemTocada)
                newImage.incShown();
        } else {

            startMain();
        }
    }

    /**
     * Synchronized because both splash and descript answers add images while the slideshow in
     * showLoadingApp reads the list. With st set, the image goes to the front, so the splash is
     * shown before descript images. When a background drawable is given, time is kept but link is
     * not.
     */
    private synchronized void addImage(Drawable background, ImageFile image, int time, String link, boolean st){
        PubImage newImage;
        if (background != null) {
            newImage = new PubImage(background, time);
        } else {
            newImage = new PubImage(image, time, link);
        }
        if (st)
            images.add(0, newImage);
        else
            images.add(newImage);

    }

    /**
     * Marks the app as started and finishes this screen, so Back does not return to the start-up
     * screen.
     */
    private void startMain() {
        Utils.startMainActivity(this, getIntent());
        Globals.setAppStarted(true);
        finish();
    }

    /**
     * Opens configuration from the start-up screen. When no server, customer name, customer short
     * name or domain is stored, the hierarchy picker opens. Otherwise the configuration screen
     * opens with those values.
     */
    public void onClickConfig(View v){
        String server = PreferencesUtil.getServerName(this);
        String customername = PreferencesUtil.getCustomerName(this);
        String customersigla = PreferencesUtil.getCustomer(this);
        String domainname = PreferencesUtil.getDomainName(this);

        // Set before the new activity starts, so the next slideshow tick finishes this screen
        // instead of opening the main activity.
        configpressed = true;

        final Intent config;
        if(TextUtils.isEmpty(server) && TextUtils.isEmpty(customername) && TextUtils.isEmpty(customersigla) && TextUtils.isEmpty(domainname))
            config = new Intent(StartupActivity.this, HierarchyActivity.class);
        else
            config = new Intent(StartupActivity.this, ConfigActivity.class);
        config.putExtra("configstart", configpressed);
        config.putExtra("pressed", true);
        // The opposite of the condition above: the stored values are sent exactly when
        // ConfigActivity is the target.
        if(!TextUtils.isEmpty(server) || !TextUtils.isEmpty(customername) || !TextUtils.isEmpty(customersigla) || !TextUtils.isEmpty(domainname)) {
            config.putExtra("servername", server);
            config.putExtra("domainname", domainname);
            config.putExtra("customername", customername);
            config.putExtra("customersigla", customersigla);
        }

        startActivity(config);
    }

    @Override
    protected void onDestroy() {
        // The slideshow stops with the screen, so it no longer opens the main activity.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Receives every DataComm answer and acts on it by its call name. It runs three independent
     * stages, so an exception in one stage does not skip the others. The first two stages show an
     * error message on an exception.
     */
    @Override
    public void CommCall(String call, boolean success, Object answer) {
        try{
            // A failed "customerinfo" request does nothing, so start-up does not continue from
            // here.
            if("customerinfo".equals(call)){
                if(success){
                    // Either no-configuration answer clears the stored application, yet
                    // startApplication still runs below.
                    if("NO ERRNOCONFIG".equals(answer) || "ERRNOCONFIG".equals(answer)){

                        Globals.clearApplication();
                    } else{
                        // The XML is parsed here only for the user flags. An answer that cannot be
                        // parsed is not saved, but start-up still continues.
                        Document doc = ProcessXml.getDocumentFromXmlString((String)answer);
                        if(doc!=null){
                            String userActive = ProcessXml.get(doc, "/data/customer/*[@tag='useractive']");
                            String userValid = ProcessXml.get(doc, "/data/customer/*[@tag='uservalid']");

                            // User neither active nor valid: start over
                            if("n".equalsIgnoreCase(userActive) &&
                                    "n".equalsIgnoreCase(userValid)){

                                // Reset all preferences
                                PreferencesUtil.reset(this);

                                // Reset surveys
                                Globals.dropSurveys();

                                // Reset Customer Data
                                Globals.dropApplication();
                                Globals.clearApplication();

                                // reset also cleared the device id and the hierarchy, so the
                                // start runs again from them.
                                setDeviceId();
                                getServer();
                                return;
                            }

                            // The customer XML is stored as it is before images are taken from it.
                            Globals.saveApplication((String)answer);

                            // Reads the image entries out of the customer XML.
                            ImageUtils.getAllImagesFromXML(ProcessXml.getDocumentFromXmlString((String)answer));

                            // Runs only on the answer that follows an automatic choice in
                            // startConfig. The flag is cleared first, so later answers skip this
                            // part.
                            if(isConfig){
                                isConfig = false;

                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putBoolean("first_time_setting_interests", true);
                                editor.apply();

                                // Customer areas are fetched here only when Utils.activeOk() is
                                // true. startApplication requests them again in any case.
                                if(Utils.activeOk()) {
                                    DataComm.getCustomerAreas(this, PreferencesUtil.getCustomer(this));
                                }
                            }
                        }
                    }

                    // Uses the customer stored now, which doStartup or startConfig may have just
                    // changed.
                    startApplication(PreferencesUtil.getCustomer(this));

                }
            }
        } catch(Exception e){
            e.printStackTrace();
            Utils.showErrorMessage(this);
        }

        // Success-only answers from the requests made in startApplication and elsewhere.
        try{
            if(success){
                if("saveprefs".equals(call)){
                    Log.w("UNI", "Interests Saved");
                }

                // The survey XML is stored first. Then each "area" under /data/areas becomes an
                // InterestEntry.
                if("loadareas".equals(call)){

                    Globals.saveSurveys((String)answer);

                    Document doc = ProcessXml.getDocumentFromXmlString((String)answer);
                    if (doc != null) {

                        NodeList nos = ProcessXml.getNodeList(ProcessXml.getNode(doc, "/data/areas"), "area");
                        List<InterestEntry> areas = new ArrayList<>();
                        // A node that fails to convert ends the loop. The entries converted before
                        // it are still passed on.
                        try {
                            for (int i = 0; i < nos.getLength(); i++) {
                                areas.add(new InterestEntry(nos.item(i)));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Passes the areas that were read, possibly none, to InterestUtils.
                        InterestUtils.setupEntrySet(areas, this);
                    }

                }

                // Adds at most one splash image at the front of the list, shown for 5 seconds.
                // Embedded image data wins over a "splash" config, and the config wins over the
                // stored app image file.
                if("customersplash".equals(call)){
                    Document doc = ProcessXml.getDocumentFromXmlString(answer.toString());

                    // Image data carried in the answer itself. A non-blank value is turned into a
                    // drawable.
                    String splash = ProcessXml.get(doc, "data/file/data");
                    if(splash!=null && splash.trim().length()>0){
                        addImage(Utils.getDrawable(this, Utils.getImage(splash), 0, 0, 0), null, 5, null, true);
                    }else {
                        // When there is no structure, the splash config is treated as missing.
                        Config conf = null;
                        if(Globals.getStructure() != null)
                            conf = Globals.getStructure().getConfig("splash");

                        // Falls back to the app image file named "splash", if one exists.
                        if (conf == null) {
                            if(Globals.getAppImageFile("splash") != null)
                                addImage(null, new ImageFile(Globals.getAppImageFile("splash")), 5, null, true);
                        } else {
                            // A config can be a file, a resource, or both. Both can add an image,
                            // each at the front.
                            if (conf.isFile()) {
                                addImage(null, conf.getFile(), 5, null, true);
                            }
                            if (conf.isResource()) {
                                Drawable draw = Utils.getDrawable(this, conf.getValue());
                                if (draw != null)
                                    addImage(draw, null, 5, null, true);
                            }
                        }
                    }

                    // Set even when no splash image was added, so the wait in startApplication
                    // ends in either case.
                    loaded = true;
                }

            }

            // Only descripts that have int1 become slideshow images. int1 gives the seconds,
            // charField1 the popup link and image1 the picture. They are appended after any
            // splash.
            if(success && call.equals("loaddescripts")){
                // atualiza a lista de itens

                Document doc = ProcessXml.getDocumentFromXmlString((String)answer);
                if (doc != null) {

                    // Same pattern as the areas: conversion stops at the first failing node, and
                    // the descripts read before it are kept.
                    NodeList nos = ProcessXml.getNodeList(ProcessXml.getNode(doc, "/data/descripts"), "descript");
                    List<Descript> descripts = new ArrayList<>();
                    try {
                        for (int i = 0; i < nos.getLength(); i++) {
                            descripts.add(new Descript(nos.item(i)));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }



                    for (Descript descript: descripts) {
                        if (descript.getInt1() != null) {
                            addImage(null, descript.getImage1(), descript.getInt1(), descript.getCharField1(), false);
                        }
                    }
                }
            }
        } catch(Exception e){
            e.printStackTrace();
            Utils.showErrorMessage(this);
        }

        // The answer to getServer. A parsed response is stored for startConfig before the version
        // check. A null parse result ends here without doStartup.
        if (call.equals("hierarchy")) {

            try {
                Gson gson = new Gson();
                // Gson returns null for a null answer, so nothing is stored then.
                HierarchyResponse hierarchyResponse = gson.fromJson((String)answer, HierarchyResponse.class);

                if (hierarchyResponse != null) {

                    // Saved before any version check, so the update dialog and startConfig both
                    // use this latest answer.
                    PreferencesUtil.saveHierarchyJson(getApplicationContext(), answer.toString());

                    if (hierarchyResponse.getVersions() != null) {

                        Version atualVersion = hierarchyResponse.getVersions().getCurrversion();
                        long versionCode = BuildConfig.VERSION_CODE;

                        // It must match the version sent in getServer. Below minversion's patch,
                        // the dialog has no "later" button and startup stops there. Below only
                        // currversion's patch, the user may continue. E.g. min 140 and current 150
                        // give the optional dialog; min 150 gives the mandatory one.
                        if (versionCode < hierarchyResponse.getVersions().getMinversion().getPatch()) {
                            showUpdateDialog(false, (String) answer);
                            return;
                        } else if (versionCode < atualVersion.getPatch()) {
                            showUpdateDialog(true, (String) answer);
                            return;
                        }
                    }

                    // Runs when the answer has no versions block, or when the version code is at
                    // least both patches.
                    doStartup();
                }
            } catch (Exception e) {
                // Any failure here, such as a missing minversion or an answer that is not JSON,
                // shows a toast on the UI thread and closes the start-up screen.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomToastUtils.getInstance().makeToast(App.getAppContext(),
                                getString(R.string.error_found_call_entity), Toast.LENGTH_SHORT);
                        finish();
                    }
                });

                e.printStackTrace();
            }
        }

    }

    /**
     * Only the location request is handled. Other request codes go straight to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == BuildConfig.GPS_REQUEST_CODE) {
            // Only the first result, fine location, is checked. When granted, the GPS check
            // follows.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    checkLocationActive();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // When permission is refused, start-up continues without a new location fix.
                getServer();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Asks to turn on location services only when they are off and the app is not configured yet.
     * Otherwise it requests a single location fix and starts the 3-second timer that leads to
     * getServer.
     */
    private void checkLocationActive() {
        if (!Utils.isLocationEnabled(this) && !Utils.appConfigured()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(R.string.msg_startup_no_gps);

            // Opens the system location settings without calling getServer. Start-up goes on from
            // onStart after the user comes back.
            alertDialog.setPositiveButton(R.string.button_gps_turn_on, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });

            // Declining goes on without a location fix, using whatever location was stored before.
            alertDialog.setNegativeButton(R.string.utton_startup_gps_no_turn_on, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    getServer();
                }
            });

            // Not cancelable, so the user has to pick one of the two paths.
            alertDialog.setCancelable(false);
            alertDialog.show();
        } else {
            // The fix arrives in onLocationChanged, and the timer below ends the wait whether or
            // not one came.
            LocationUtils.startLocationSingleUpdate(getApplicationContext(), this);
            setLocationFoundTimer();
        }
    }

    /**
     * Shows the update prompt from the hierarchy answer on the UI thread. showNegative adds the
     * button that continues start-up. Without it the prompt has only the update button.
     */
    private void showUpdateDialog(final boolean showNegative, final String  hierarchyResult) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    JSONObject json = new JSONObject(hierarchyResult);
                    // Messages are keyed by the device language code, such as "pt". Without the
                    // device language, the Portuguese message is shown, the language of the app's
                    // own texts. If txt, agora or depois is missing, the exception is only logged,
                    // no dialog appears and doStartup is not called.
                    JSONObject updateMessages = (JSONObject)json.get("updatemsg");

                    String language = Locale.getDefault().getLanguage();
                    JSONObject manualmsg = (JSONObject)updateMessages.get(updateMessages.has(language) ? language : "pt");

                    String msg = manualmsg.getString("txt");
                    String btnPositive = manualmsg.getString("agora");
                    String btnNegative = manualmsg.getString("depois");

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(StartupActivity.this);
                    alertDialog.setMessage(msg);

                    // The update button opens the app's store page, then falls back to a web page
                    // when no app can handle the store link. Start-up is not continued from here.
                    alertDialog.setPositiveButton(btnPositive, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.belmelia.comunidade")));
                            } catch (ActivityNotFoundException e) {
                                // Used when no activity is registered for the store scheme.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.belmelia.comunidade")));
                                e.printStackTrace();
                            }
                        }
                    });

                    // Only the optional update offers the button that continues start-up.
                    if (showNegative) {
                        alertDialog.setNegativeButton(btnNegative, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                doStartup();
                            }
                        });
                    }
                    // Not cancelable, so the mandatory prompt cannot be dismissed with Back.
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * From Android M on, both fine and coarse location must be granted at run time. The answer
     * comes back in onRequestPermissionsResult. Earlier versions grant them at install time, so
     * the GPS check runs directly.
     */
    private void checkLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                checkLocationActive();
            } else {
                String[] REQUIRED_PERMISSIONS = new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,};
                // Requested together under BuildConfig.GPS_REQUEST_CODE, the code
                // onRequestPermissionsResult checks.
                ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, BuildConfig.GPS_REQUEST_CODE);
            }
        } else {
            checkLocationActive();
        }
    }

    @SuppressLint("MissingPermission")
    private void setLocationFoundTimer() {
        // Gives the single location update 3 seconds. getServer runs when the timer ends whether
        // or not a fix arrived, and reads whatever location onLocationChanged stored. A timer still
        // pending from an earlier onStart is cancelled, so getServer runs once.
        if (locationFoundTimer != null)
            locationFoundTimer.cancel();
        // 3000 ms in total with 1000 ms ticks. Only onFinish does any work.
        locationFoundTimer = new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                LocationUtils.stopLocationUpdates(context, StartupActivity.this);
                getServer();
            }
        };
        locationFoundTimer.start();
    }

    /**
     * The single fix is stored for getServer, and updates stop at once. getServer still waits for
     * the timer.
     */
    @Override
    public void onLocationChanged(Location location) {
        PreferencesUtil.setLastLocation(getApplicationContext(), location);
        LocationUtils.stopLocationUpdates(context, this);
    }

    /**
     * These provider callbacks stay empty. Only the fix in onLocationChanged is used.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
