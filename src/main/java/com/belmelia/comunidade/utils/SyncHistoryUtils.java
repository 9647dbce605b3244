/*
 * Replays queued webservice calls from DBHelper one at a time, acting as a single shared
 * ICommFeedback. startUpload loads the pending list, and prepareWebserviceToUpload starts the
 * DataComm call that matches each item's name with this object as the callback. CommCall handles
 * the reply, marks the item synced and moves on through nextWebservice. A failed reply stops the
 * run, and every run ends in endUpload, which clears the context and calls deleteWebservice. The
 * static uploading flag keeps a second run from starting, and context is shared by every call in
 * the run.
 */
package com.belmelia.comunidade.utils;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;
import com.belmelia.comunidade.BuildConfig;
import com.belmelia.comunidade.connect.DataComm;
import com.belmelia.comunidade.connect.ProcessXml;
import com.belmelia.comunidade.data.Coords;
import com.belmelia.comunidade.data.DBHelper;
import com.belmelia.comunidade.data.GeoJson.Feature;
import com.belmelia.comunidade.data.GeoJson.Geometry;
import com.belmelia.comunidade.data.GeoJson.ServappRequest;
import com.belmelia.comunidade.data.Moraqui;
import com.belmelia.comunidade.data.Webservice;
import com.belmelia.comunidade.data.response.hierarchy.HierarchyResponse;
import com.belmelia.comunidade.globals.Globals;
import com.belmelia.comunidade.listeners.ICommFeedback;
import com.belmelia.comunidade.services.InterestEntry;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SyncHistoryUtils implements ICommFeedback {
        
    /**
     * Set at the start of a run and cleared by endUpload. The call methods and CommCall read
     * preferences through it.
     */
    private Context context;
    private static SyncHistoryUtils instance;
    private List<Webservice> webservicesToUpload;
    /**
     * Index of the item whose reply is awaited. CommCall marks the item at this position, so only
     * one call may be outstanding at a time.
     */
    private int itemListPosition;
    /**
     * Static and set only while a run is in progress, so repeated startUpload calls during a run
     * do nothing.
     */
    private static boolean uploading;

    public static SyncHistoryUtils getInstance() {
        if (instance == null) instance = new SyncHistoryUtils();
        return instance;
    }

    public void startUpload(Context context) {        
                
        if (DBHelper.get().isWebserviceEmpty(true)) return;
        if (!uploading) {
            uploading = true;
            this.itemListPosition = 0;
            // get(0) below expects this list to be non-empty, which relies on the emptiness check
            // above agreeing with this query.
            this.webservicesToUpload = DBHelper.get().getWebserviceIsPending(true);
            
            // The context must be in place before the first dispatch, because the call methods
            // read preferences through it.
            this.context = context;
            prepareWebserviceToUpload(webservicesToUpload.get(itemListPosition));
        }
    }

    private void endUpload() {
        uploading = false;
        this.context = null;
        DBHelper.get().deleteWebservice();
    }

    private void prepareWebserviceToUpload(Webservice webservice) {
        // Items already marked synced are skipped without a network call.
        if (webservice.isSync()) {
            nextWebservice();
            return;
        }
        switch (webservice.getName()) {
            case "appreg":
                callAppReg();
                break;
            case "savemoraqui":
                callSaveMoraqui(webservice);
                break;
            case "removemoraqui":
                callRemoveMoraqui(webservice);
                break;
            case "getmoraquilistbyrequester":
                callGetMoraquiListByRequester();
                break;
            case "customerinfo":
                callCustomerInfo();
                break;
            case "loadareas":
                callLoadAreas();
                break;
            case "hierarchy":
                callHierarchy();
                break;
            default:
                break;
        }
    }
    
    /* Webservice callbacks */
    
    @Override
    public void CommCall(String action, boolean result, Object json) {
        // A failed reply ends the run at once. The current item and any later ones are left
        // without the synced mark.
        if (result) {
            switch (action) {
                case "hierarchy":
                    try {
                        // The reply is parsed only to check that it is valid hierarchy JSON, and
                        // the raw string is what gets saved. A parse error is logged and the item
                        // is still marked synced.
                        HierarchyResponse response = new Gson().fromJson((String) json, HierarchyResponse.class);

                        if (response != null) {
                            PreferencesUtil.saveHierarchyJson(context, json.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "savemoraqui":
                    break;
                case "removemoraqui":
                    break;
                // A moraqui whose theorder is missing or not a number keeps its stored order; the
                // others are still updated and the item is marked synced.
                case "getmoraquilistbyrequester": {
                    String response = (String) json;

                    int i;
                    Document doc = ProcessXml.getDocumentFromXmlString(response);
                    Node nodeContent = ProcessXml.getNode(doc, "/data/moraquilist");
                    NodeList nodes = ProcessXml.getNodeList(nodeContent, "moraqui");

                    for (i = 0; i < nodes.getLength(); i++) {
                        Node node = nodes.item(i);

                        Moraqui moraqui = new Moraqui();
                        moraqui.setGuid(ProcessXml.get(node, "id"));
                        try {
                            moraqui.setOrder(Long.parseLong(ProcessXml.get(node, "theorder")));
                        } catch (NumberFormatException e) {
                            continue;
                        }

                        DBHelper.get().updateMoraquiOrder(moraqui);
                    }
                    break;
                }
                case "customerinfo":
                    Globals.saveApplication((String) json);
                    break;
                case "loadareas":
                    // The raw response is saved before parsing. If building one area fails, the
                    // loop stops there, but the areas already built still go to setupEntrySet. A
                    // null document leaves the stored interests unchanged.
                    String response = (String) json;
                    Globals.saveSurveys(response);
                    Document xmlDocument = ProcessXml.getDocumentFromXmlString(response);
                    if (xmlDocument != null) {
                        Node nodeContent = ProcessXml.getNode(xmlDocument, "/data/areas");
                        NodeList nodes = ProcessXml.getNodeList(nodeContent, "area");

                        List<InterestEntry> entrySet = new ArrayList<>();

                        try {
                            for (int i = 0; i < nodes.getLength(); i++) {
                                Node node = nodes.item(i);
                                InterestEntry interest = new InterestEntry(node);
                                entrySet.add(interest);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        InterestUtils.setupEntrySet(entrySet, context);
                    }
                    break;
                case "appreg":
                    break;
                
                default:
                    break;
            }
            // Marks the item at the current position as synced before moving on.
            Webservice webservice = webservicesToUpload.get(itemListPosition);
            DBHelper.get().updateWebservice(webservice.getId(), true);

            nextWebservice();
        } else {
            endUpload();
        }
    }

    private void nextWebservice() {
        // Moves the index forward before comparing. For example, with 3 items and position 2, it
        // becomes 3, which is not less than 3, so the run ends.
        if (++itemListPosition < webservicesToUpload.size()) {
            prepareWebserviceToUpload(webservicesToUpload.get(itemListPosition));
        } else {
            endUpload();
        }
    }

    /* ************** Webservice **************/
    
    private void callHierarchy() {
        String deviceId = PreferencesUtil.getDeviceId(context);
        // When the test flag is set, a fixed placeholder replaces the stored device id.
        if (PreferencesUtil.getTestIdentifier(context)) {
            deviceId = "MMMM-MMMMMMMM-MMMM";
        }

        Coords coords = PreferencesUtil.getLastLocation(context);
        Geometry geometry;
        // With no stored location, the request is sent with a point at 0, 0, 0. The Geometry
        // arguments are longitude, latitude and altitude, in that order.
        if (coords != null) {
            geometry = new Geometry(coords.getLongitude(), coords.getLatitude(), coords.getAltitude());
        } else {
            geometry = new Geometry(0.0, 0.0, 0.0);
        }

        ServappRequest servappRequest = new ServappRequest(
                deviceId,
                System.getProperty("os.name"),
                Build.DEVICE,
                BuildConfig.APPLICATION_ID,
                BuildConfig.VERSION_CODE,
                new Feature(geometry, null)
        );

        DataComm.getHierarchy(this, servappRequest);
    }
    
    private void callCustomerInfo() {
        String customer = PreferencesUtil.getCustomer(context);
        // A null is_config lets getCustomerInfo choose the flag.
        DataComm.getCustomerInfo(context, this, customer, null);
    }

    private void callLoadAreas() {
        String customerId = PreferencesUtil.getCustomer(context);
        DataComm.getCustomerAreas(this, customerId);
    }

    private void callAppReg() {
        DataComm.sendAppReg(this);
    }
    
    private void callSaveMoraqui(Webservice webservice) {
        // The queued parameters supply only the id. The copy currently stored in the database is
        // what gets sent.
        Moraqui moraqui = new Gson().fromJson(webservice.getParams(), Moraqui.class);
        Moraqui storedMoraqui = DBHelper.get().getMoraquiById(moraqui.getId());
        DataComm.saveMoraqui(this, storedMoraqui);
    }

    private void callRemoveMoraqui(Webservice webservice) {
        // As with saving, the queued parameters give the id and the stored copy of that moraqui is
        // sent.
        Moraqui moraqui = new Gson().fromJson(webservice.getParams(), Moraqui.class);
        Moraqui storedMoraqui = DBHelper.get().getMoraquiById(moraqui.getId());
        DataComm.removeMoraqui(this, storedMoraqui);
    }

    private void callGetMoraquiListByRequester() {
        DataComm.getMoraquiListByRequester(this);
    }
}
