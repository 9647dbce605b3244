/*
 * Builds and sends requests to one server address and wraps each response in a ReturnInfo tagged
 * with the operation's name. Most methods follow the same path. They fill a Hashtable with
 * identity and profile values from the default shared preferences, through addCommonData,
 * addReducedData or the single-value getters. They then add a "method" key and their own
 * arguments, and post the output of XmlUtils.toXml through the SenderClass singleton with the XML
 * content type. saveMoraqui writes its XML by hand, including a Base64 QR image. A handful of
 * methods serialize request objects with Gson and post them to HdServer plus a path suffix with
 * the GeoJSON content type. No state is kept between calls beyond the server address.
 */
package com.belmelia.comunidade.connect;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidmads.library.qrgenearator.QRGEncoder;

import com.google.gson.Gson;
import com.google.zxing.WriterException;
import com.belmelia.comunidade.BuildConfig;
import com.belmelia.comunidade.application.App;
import com.belmelia.comunidade.data.GeoJson.ConfigRequest;
import com.belmelia.comunidade.data.GeoJson.Feature;
import com.belmelia.comunidade.data.GeoJson.Geometry;
import com.belmelia.comunidade.data.GeoJson.ServappRequest;
import com.belmelia.comunidade.data.Moraqui;
import com.belmelia.comunidade.data.request.InfoResidencia.fidelizar.FidelizarRequest;
import com.belmelia.comunidade.data.request.InfoResidencia.informar.InformarRequest;
import com.belmelia.comunidade.data.request.InfoResidencia.validar.ValidarRequest;
import com.belmelia.comunidade.utils.PreferencesUtil;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * Holds only the server address. Every request reads profile and device values again from the
 * default shared preferences, so a value saved there is picked up on the next call without
 * creating a new connector.
 */
class DeskManConnector {
    /**
     * Content type for every request built through XmlUtils.toXml and for the hand-written
     * saveMoraqui document.
     */
    private final String TYPE_XML = "text/xml; charset=\"utf-8\"";
    private final String TYPE_JSON = "application/json";
    /**
     * Content type for the Gson-serialized bodies that are posted to a suffix appended to
     * HdServer.
     */
    private final String TYPE_GEOJSON = "application/vnd.geo+json";
    /**
     * Base address. XML requests post to it unchanged, while JSON requests append a path suffix by
     * plain string concatenation.
     */
    private String HdServer;

    /**
     * Stores the address as given, without any check on null or format.
     */
    DeskManConnector(String hdserver){
        HdServer = hdserver;
    }

    /**
     * Fills table with the full stored profile plus device and app details. Hashtable.put throws
     * NullPointerException on a null value, which is why each preference value goes through
     * nullToEmpty. Callers run this first and then put their own keys. Because put replaces an
     * existing entry, a caller's later "customer" or "imei" overrides the value set here.
     */
    private void addCommonData(Hashtable<String, String> table) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());

        // Customer comes from PreferencesUtil, not from a key_ entry. Most callers replace it with
        // their own parameter, but LoadNew, GetFile and the other calls without a customer
        // argument send this stored value.
        String customer = PreferencesUtil.getCustomer(App.getAppContext());

        String nome = sharedPref.getString("key_nome", "");
        String morada = sharedPref.getString("key_morada", "");
        String telefone = sharedPref.getString("key_telefone", "");
        String email = sharedPref.getString("key_email", "");
        String password = sharedPref.getString("key_password", "");
        String userid = sharedPref.getString("key_userid", "");
        String codpostal = sharedPref.getString("key_codpostal", "");
        String locpostal = sharedPref.getString("key_locpostal", "");
        String datan = sharedPref.getString("key_datan", "");
        String socio = sharedPref.getString("key_socio", "");
        String militante = sharedPref.getString("key_militante", "");
        String estrutura = sharedPref.getString("key_estrutura", "");
        String field1 = sharedPref.getString("key_field1", "");
        String field2 = sharedPref.getString("key_field2", "");
        String field3 = sharedPref.getString("key_field3", "");
        String field4 = sharedPref.getString("key_field4", "");
        String firebaseid = sharedPref.getString("key_firebaseid", "");
        String deviceid = sharedPref.getString("key_deviceid", "");

        table.put("username", nullToEmpty(nome));
        table.put("useraddress", nullToEmpty(morada));
        table.put("usertelefone", nullToEmpty(telefone));
        table.put("useremail",nullToEmpty( email));

        table.put("customer", nullToEmpty(customer));

        // Falls back to the Firebase id when no user id is stored
        table.put("imei", userid.equals("") ? nullToEmpty(firebaseid) : nullToEmpty(userid));

        table.put("codpostal",nullToEmpty( codpostal));
        table.put("locpostal", nullToEmpty(locpostal));
        table.put("datan", nullToEmpty(datan));
        table.put("socio", nullToEmpty(socio));
        table.put("militante", nullToEmpty(militante));
        table.put("estrutura", nullToEmpty(estrutura));
        table.put("field1", nullToEmpty(field1));
        table.put("field2", nullToEmpty(field2));
        table.put("field3", nullToEmpty(field3));
        table.put("field4", nullToEmpty(field4));

        table.put("password", nullToEmpty(password));

        // os.name is a JVM system property that may be absent, hence nullToEmpty. osversion and
        // appversion come from build constants and go in directly.
        table.put("os", nullToEmpty(System.getProperty("os.name")));
        // The version code is sent as decimal text, so version code 42 is sent as "42".
        table.put("appversion", String.valueOf(BuildConfig.VERSION_CODE));
        table.put("osversion", android.os.Build.VERSION.RELEASE);

        table.put("firebaseid", nullToEmpty(firebaseid));
        table.put("deviceid", nullToEmpty(deviceid));
    }
    /**
     * Each getter below opens the default shared preferences and returns one stored value, or ""
     * when the key is absent. Nothing is cached, so each call sees the latest saved value.
     */
    private String getUserEmail(){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        String email = sharedPref.getString("key_email", "");
        return email;

    }

    private String getFirebaseId() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        String firebaseid = sharedPref.getString("key_firebaseid", "");
        return firebaseid;
    }
    /**
     * Reads key_userid. Unlike addCommonData, it applies no Firebase fallback, so an unset user id
     * comes back as "".
     */
    private String getImei() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        String imei = sharedPref.getString("key_userid", "");
        return imei;
    }
    private String getDeviceId() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        String deviceid = sharedPref.getString("key_deviceid", "");
        return deviceid;
    }

    /**
     * The same os value that addCommonData sends, for the methods that build their tables field by
     * field.
     */
    private String getOperatingSystem(){
        return nullToEmpty(System.getProperty("os.name"));
    }

    private String getOSversion(){
        return android.os.Build.VERSION.RELEASE;
    }
    private String getAppVersion(){
        return String.valueOf(BuildConfig.VERSION_CODE);
    }

    /**
     * A minimal identity set: email, customer, Firebase id and device id. It carries no profile,
     * os, version or imei keys, and callers add whichever of those they need after this call.
     */
    private void addReducedData(Hashtable<String,String> table){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());

        String customer = PreferencesUtil.getCustomer(App.getAppContext());

        String email = sharedPref.getString( "key_email","");
        String firebaseid = sharedPref.getString("key_firebaseid", "");
        String deviceid = sharedPref.getString("key_deviceid", "");

        table.put("useremail",nullToEmpty(email));

        table.put("customer",nullToEmpty( customer));

        table.put("firebaseid", nullToEmpty(firebaseid));                  // FCMID
        table.put("deviceid", nullToEmpty(deviceid) );
    }

    /**
     * This shows the pattern most methods below share. A fresh pair of tables gets the full
     * profile from addCommonData, then a "method" key naming the server operation, then the
     * caller's arguments, which replace any entry with the same name. table2 stays empty here;
     * CreateRequest is the only method that puts anything into it. The response text and the
     * operation name are wrapped together so the caller can tell which request a ReturnInfo
     * answers.
     */
    ReturnInfo ResendConfirmationEMail(String customer){
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();

        addCommonData(table);

        table.put("method", "resendconfirmationmail");
        // Replaces the customer that addCommonData read from PreferencesUtil; a null argument
        // becomes "".
        table.put("customer", nullToEmpty(customer));

        // send hands back the response as a String, so this method returns only after that
        // exchange has finished.
        String st = SenderClass.getInstance().send(HdServer,
                XmlUtils.toXml(table, table2), TYPE_XML);

        return  new ReturnInfo(st, "resendconfirmationmail");
    }

    /**
     * Same pattern as above, with oldid added as its own key; a null oldid is sent as "".
     */
    ReturnInfo CustomerSplash(String customer, String oldid){
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();

        addCommonData(table);

        table.put("method", "customersplash");
        table.put("customer", nullToEmpty(customer));
        table.put("oldid", nullToEmpty(oldid));

        String st = SenderClass.getInstance().send(HdServer,
                XmlUtils.toXml(table, table2), TYPE_XML);

        return  new ReturnInfo(st, "customersplash");
    }

    /**
     * Same pattern; only the method name and tag differ, and customer is the one argument added.
     */
    ReturnInfo GetAreas(String customer){
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();

        addCommonData(table);

        table.put("method", "loadareas");
        table.put("customer",nullToEmpty( customer));

        String st = SenderClass.getInstance().send(HdServer,
                XmlUtils.toXml(table, table2), TYPE_XML);

        return  new ReturnInfo(st, "loadareas");
    }

    ReturnInfo CustomerInfo(String customer, String config, String cusinfo){
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();

        addCommonData(table);

        table.put("method", "customerinfo");
        table.put("customer", nullToEmpty(customer));

        // config and cusinfo are put without nullToEmpty, so both must be non-null or
        // Hashtable.put throws.
        table.put("config", config);
        table.put("customerinfocount", cusinfo);

        String st = SenderClass.getInstance().send(HdServer,
                XmlUtils.toXml(table, table2), TYPE_XML);

        return  new ReturnInfo(st, "customerinfo");
    }

    /**
     * Same shape as GetAreas, with configinfo as both the method name and the tag.
     */
    ReturnInfo ConfigInfo(String customer){
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();

        addCommonData(table);

        table.put("method", "configinfo");
        table.put("customer", nullToEmpty(customer));

        String st = SenderClass.getInstance().send(HdServer,
                XmlUtils.toXml(table, table2), TYPE_XML);

        return  new ReturnInfo(st, "configinfo");
    }

    /**
     * Same shape as ConfigInfo; the tag and the method name sent are both getconsent.
     */
    ReturnInfo getCustomerPolicy (String customer){
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();

        addCommonData(table);

        table.put("method", "getconsent");
        table.put("customer",nullToEmpty( customer));

        String st = SenderClass.getInstance().send(HdServer,
                XmlUtils.toXml(table, table2), TYPE_XML);

        return  new ReturnInfo(st, "getconsent");
    }

    /**
     * areas is passed through as one string, in whatever format the caller built, and null becomes
     * "".
     */
    ReturnInfo LoadQuizInfo(String customer, String areas){
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();

        addCommonData(table);

        table.put("method", "loadquizinfo");
        table.put("customer", nullToEmpty(customer));
        table.put("areas", nullToEmpty(areas));

        String st = SenderClass.getInstance().send(HdServer,
                XmlUtils.toXml(table, table2), TYPE_XML);

        return  new ReturnInfo(st, "loadquizinfo");
    }

    /**
     * Identical keys to LoadQuizInfo; only the method name and the tag differ.
     */
    ReturnInfo LoadQuizOpenedInfo(String customer, String areas){
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();

        addCommonData(table);

        table.put("method", "loadquizopenedinfo");
        table.put("customer",nullToEmpty( customer));
        table.put("areas",nullToEmpty( areas));

        String st = SenderClass.getInstance().send(HdServer,
                XmlUtils.toXml(table, table2), TYPE_XML);

        return  new ReturnInfo(st, "loadquizopenedinfo");
    }

    /**
     * The question id travels under the key "id", whereas SaveAnswer sends it as "quid".
     */
    ReturnInfo LoadQuestion(String customer, String quid){
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();

        addCommonData(table);

        table.put("method", "loadquestion");
        table.put("customer", nullToEmpty(customer));
        table.put("id", nullToEmpty(quid));

        String st = SenderClass.getInstance().send(HdServer,
                XmlUtils.toXml(table, table2), TYPE_XML);

        return  new ReturnInfo(st, "loadquestion");
    }


    /**
     * All four arguments are null-safe. SaveAnswerContest builds exactly the same table and
     * differs only in the method name and the tag.
     */
    ReturnInfo SaveAnswer(String customer, String quid, String optid, String value){
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();

        addCommonData(table);

        table.put("method", "saveanswer");
        table.put("customer",nullToEmpty( customer));
        table.put("quid",nullToEmpty( quid));
        table.put("optid", nullToEmpty(optid));
        table.put("value", nullToEmpty(value));

        String st = SenderClass.getInstance().send(HdServer,
                XmlUtils.toXml(table, table2), TYPE_XML);

        return  new ReturnInfo(st, "saveanswer");
    }

    ReturnInfo SaveAnswerContest(String customer, String quid, String optid, String value) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();

        addCommonData(table);

        table.put("method", "saveanswercontest");
        table.put("customer", nullToEmpty(customer));
        table.put("quid", nullToEmpty(quid));
        table.put("optid", nullToEmpty(optid));
        table.put("value", nullToEmpty(value));

        String st = SenderClass.getInstance().send(HdServer,
                XmlUtils.toXml(table, table2), TYPE_XML);

        return new ReturnInfo(st, "saveanswercontest");
    }

    /**
     * Built field by field instead of with addCommonData, so no profile, os or version keys are
     * sent. customer is put as given and must be non-null. String.valueOf on a null requesttypeid
     * yields the text "null" rather than throwing.
     */
    ReturnInfo getRequestTypeAuthorization(String customer, String requesttypeid) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();

        table.put("firebaseid", nullToEmpty(getFirebaseId()));
        table.put("method", "getrequesttypeauthorization");
        table.put("requesttypeid", String.valueOf(requesttypeid));
        table.put("customer", customer);
        table.put("deviceid", nullToEmpty(getDeviceId()));
        table.put("requesteremail", sharedPref.getString("key_email", ""));


        String st = SenderClass.getInstance().send(HdServer, XmlUtils.toXml(table, table2), TYPE_XML);

        return new ReturnInfo(st, "getrequesttypeauthorization");
    }

    /**
     * Also built field by field, but with os, versions and the same imei fallback as
     * addCommonData. For example, an empty stored user id with Firebase id "f1" sends imei "f1".
     * customer, requesttypeid and authdescription are put without nullToEmpty and must be
     * non-null.
     */
    ReturnInfo setRequestTypeAuthorization(String customer, String requesttypeid, String authdescription) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();

        String firebaseid = getFirebaseId();
        String imei = getImei();
        String email = sharedPref.getString("key_email", "");
        String deviceid = sharedPref.getString("key_deviceid", "");

        table.put("method", "setrequesttypeauthorization");
        table.put("os", nullToEmpty(System.getProperty("os.name")));
        table.put("requesteremail", email);
        table.put("appversion", String.valueOf(BuildConfig.VERSION_CODE));
        table.put("osversion", android.os.Build.VERSION.RELEASE);
        table.put("imei", imei.equals("") ? nullToEmpty(firebaseid) : nullToEmpty(imei));
        table.put("firebaseid", nullToEmpty(firebaseid));                  // FCMID
        table.put("customer", customer);
        table.put("requesttypeid", requesttypeid);
        table.put("authdescription", authdescription);
        table.put("deviceid", nullToEmpty(deviceid));

        String st = SenderClass.getInstance().send(HdServer, XmlUtils.toXml(table, table2), TYPE_XML);

        return new ReturnInfo(st, "setrequesttypeauthorization");
    }


    /**
     * quid is sent under the same key name that SaveAnswerContest uses for the question being
     * given up.
     */
    ReturnInfo GiveUpContest(String customer, String quid) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();

        addCommonData(table);

        table.put("method", "giveupanswercontest");
        table.put("customer", nullToEmpty(customer));
        table.put("quid", nullToEmpty(quid));

        String st = SenderClass.getInstance().send(HdServer,
                XmlUtils.toXml(table, table2), TYPE_XML);

        return new ReturnInfo(st, "giveupanswercontest");
    }

    /**
     * mode is forwarded as text; null becomes "".
     */
    ReturnInfo LoadQuizList(String customer, String areas, String mode){
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();

        addCommonData(table);

        table.put("method", "loadquizlist");
        table.put("customer", nullToEmpty(customer));
        table.put("areas", nullToEmpty(areas));
        table.put("mode", nullToEmpty(mode));

        String st = SenderClass.getInstance().send(HdServer,
                XmlUtils.toXml(table, table2), TYPE_XML);

        return  new ReturnInfo(st, "loadquizlist");
    }

    ReturnInfo LoadContestList(String customer, String areas){
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();

        addCommonData(table);

        table.put("method", "loadcontestlist");
        table.put("customer",nullToEmpty( customer));
        table.put("areas", nullToEmpty(areas));

        String st = SenderClass.getInstance().send(HdServer,
                XmlUtils.toXml(table, table2), TYPE_XML);

        return  new ReturnInfo(st, "loadcontestlist");
    }

    /**
     * Like LoadQuestion, the question id goes under "id".
     */
    ReturnInfo LoadContestQuestion(String customer, String quid){
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();

        addCommonData(table);

        table.put("method", "loadcontestquestion");
        table.put("customer", nullToEmpty(customer));
        table.put("id", nullToEmpty(quid));

        String st = SenderClass.getInstance().send(HdServer,
                XmlUtils.toXml(table, table2), TYPE_XML);

        return  new ReturnInfo(st, "loadcontestquestion");
    }

    ReturnInfo GetEvaluationsByAreas( String customer, String areas){
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();

        addCommonData( table);

        table.put("method", "getevaluationsbyareas");
        // These puts replace entries that addCommonData already made. imei becomes the stored user
        // id alone, without the Firebase fallback, so an unset user id is sent as "" in this call.
        table.put("os",nullToEmpty( System.getProperty("os.name")));
        table.put("useremail", getUserEmail());

        table.put("appversion", getAppVersion());
        table.put("imei", getImei());
        table.put("firebaseid", getFirebaseId());

        // customer is put as given and must be non-null; areas is null-safe.
        table.put("customer",customer);
        table.put("areas", nullToEmpty(areas));

        String st = SenderClass.getInstance().send(HdServer, XmlUtils.toXml(table, table2), TYPE_XML);

        return  new ReturnInfo(st, "getevaluationsbyareas");
    }

    ReturnInfo GetEvaluationQuestionsWithOptions( String customer, String id){
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();

        addCommonData( table);

        // Repeats the identity overrides of GetEvaluationsByAreas; the evaluation is selected by
        // id, which is null-safe.
        table.put("method", "getevaluationquestionswithoptions");
        table.put("os",nullToEmpty( System.getProperty("os.name")));
        table.put("useremail", getUserEmail());

        table.put("appversion", getAppVersion());
        table.put("imei", getImei());
        table.put("firebaseid", getFirebaseId());

        table.put("customer",customer);
        table.put("id", nullToEmpty(id));

        String st = SenderClass.getInstance().send(HdServer, XmlUtils.toXml(table, table2), TYPE_XML);

        return  new ReturnInfo(st, "getevaluationquestionswithoptions");
    }

    ReturnInfo SaveAnswerEvaluationQuestionOption( String customer, String qid, String oid, String gup, String secs){
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();

        addCommonData( table);

        // Same identity overrides as the two evaluation calls above.
        table.put("method", "saveanswerevaluationquestionoption");
        table.put("os",nullToEmpty( System.getProperty("os.name")));
        table.put("useremail", getUserEmail());

        table.put("appversion", getAppVersion());
        table.put("imei", getImei());
        table.put("firebaseid", getFirebaseId());

        table.put("customer",customer);
        // Only oid is null-checked, so that no chosen option is sent as "". secs, qid and gup are
        // put as given and must be non-null, and their text format is whatever the caller builds.
        table.put("seconds", secs);

        table.put("evaluationquestionid", qid);
        table.put("evaluationquestionoptionid", oid == null ? "" : oid);

        table.put("giveup", gup);

        String st = SenderClass.getInstance().send(HdServer, XmlUtils.toXml(table, table2), TYPE_XML);

        return  new ReturnInfo(st, "saveanswerevaluationquestionoption");
    }

    ReturnInfo CustomerQuizes(String customer){
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();

        addCommonData(table);

        // customer is the only argument added; the stored profile supplies everything else.
        table.put("method", "loadquizes");
        table.put("customer",nullToEmpty( customer));

        String st = SenderClass.getInstance().send(HdServer,
                XmlUtils.toXml(table, table2), TYPE_XML);

        return  new ReturnInfo(st, "loadquizes");
    }

    ReturnInfo CreateRequest( String title, String description, String data, String type, double lat, double lon)
    {
        // This is the only method that fills table2. description and data go there, every other
        // key goes in table, and XmlUtils.toXml receives both tables.
        Hashtable<String, String>table = new Hashtable();
        Hashtable<String, String>table2 = new Hashtable();

        addCommonData( table);

        table.put("method", "createrequest");
        // title is put raw and must be non-null.
        table.put("title", title);
        table2.put("description", description == null ? "" : description);
        table2.put("data", data);
        // String concatenation turns a null type into the text "null" instead of throwing.
        table.put("type", type + "");
        // Coordinates use Java's default double text: 38.5 gives "38.5", while 0.00001 gives
        // "1.0E-5".
        table.put("lat", lat + "");
        table.put("lon", lon + "");

        String st = SenderClass.getInstance().send(HdServer, XmlUtils.toXml(table, table2), TYPE_XML);

        return  new ReturnInfo(st, "createrequest");
    }

    ReturnInfo getRequestsType(String  type)
    {
        // Built from preferences field by field rather than with addCommonData, so no profile
        // fields are sent. There is no customer parameter; the stored customer from
        // PreferencesUtil is used.
        Hashtable<String, String>table = new Hashtable();
        Hashtable<String, String>table2 = new Hashtable();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        String email = sharedPref.getString("key_email", "");
        String customer = PreferencesUtil.getCustomer(App.getAppContext());
        String userid = sharedPref.getString("key_userid", "");
        String app_version = String.valueOf(BuildConfig.VERSION_CODE);
        String os_name = System.getProperty("os.name");
        String deviceid = sharedPref.getString("key_deviceid" , "");

        table.put("method", "getrequeststype");

        table.put("os", nullToEmpty(os_name));
        table.put("appversion", nullToEmpty(app_version));
        table.put("useremail", nullToEmpty(email));
        // Same fallback as addCommonData: an empty user id sends the Firebase id as imei.
        table.put("imei", userid.equals("") ? nullToEmpty(getFirebaseId()) : nullToEmpty(userid));
        table.put("firebaseid", nullToEmpty(getFirebaseId()));
        table.put("customer", nullToEmpty(customer));
        table.put("requesttype", nullToEmpty(type));
        table.put("deviceid", nullToEmpty(deviceid));

        String st = SenderClass.getInstance().send(HdServer, XmlUtils.toXml(table, table2), TYPE_XML);

        return  new ReturnInfo(st, "getrequeststype");
    }

    ReturnInfo LoadNews(String customer,String id, String date, int page, int maximum, String query)
    {
        // No addCommonData here, only identity and version keys. page and maximum go in as decimal
        // text, so page 2 with maximum 20 sends page "2" and length "20". id is put raw and must
        // be non-null.
        Hashtable<String, String>table = new Hashtable();
        Hashtable<String, String>table2 = new Hashtable();

        table.put("method", "getnews");
        table.put("customer", nullToEmpty(customer));
        table.put("useremail", nullToEmpty(getUserEmail()));
        table.put("os", getOperatingSystem());
        table.put("osversion", getOSversion());
        table.put("appversion", getAppVersion());
        // The date argument travels under the key "data"; a null date becomes "".
        table.put("data", date == null ? "" : date);
        table.put("length", maximum + "");
        table.put("id", id);
        table.put("page", page + "");
        table.put("firebaseid", nullToEmpty(getFirebaseId()));
        table.put("deviceid", nullToEmpty(getDeviceId()));

        // An empty query leaves out the type key altogether. query itself is dereferenced here, so
        // callers pass "" rather than null to omit it.
        if (!query.equals( "")) {
            table.put("type", nullToEmpty(query));
        }

        String st = SenderClass.getInstance().send(HdServer, XmlUtils.toXml(table, table2), TYPE_XML);

        return  new ReturnInfo(st, "getnews");
    }

    ReturnInfo getRequestsByRequester(String customer, String mode, String moduleid)
    {
        // Identity keys without osversion, followed by the request filters. moduleid is put raw
        // and must be non-null.
        Hashtable<String, String>table = new Hashtable();
        Hashtable<String, String>table2 = new Hashtable();

        table.put("method", "getrequestsbyrequester");
        table.put("customer", nullToEmpty(customer));

        table.put("os", getOperatingSystem());
        table.put("useremail", nullToEmpty(getUserEmail()));
        table.put("appversion", getAppVersion());
        table.put("imei", nullToEmpty(getImei()));
        table.put("firebaseid", nullToEmpty(getFirebaseId()));
        table.put("deviceid", nullToEmpty(getDeviceId()));

        table.put("mode", nullToEmpty(mode));
        table.put("moduleid", moduleid);

        String st = SenderClass.getInstance().send(HdServer, XmlUtils.toXml(table, table2), TYPE_XML);

        return  new ReturnInfo(st, "getrequestsbyrequester");
    }

    ReturnInfo getStatesByCustomer(String method, String customer) {
        // The operation name comes from the caller and doubles as the ReturnInfo tag, so this one
        // builder serves any method that needs only identity and customer. method must be
        // non-null.
        Hashtable<String, String> table = new Hashtable();
        Hashtable<String, String> table2 = new Hashtable();

        table.put("method", method);
        table.put("os", getOperatingSystem());
        table.put("useremail", nullToEmpty(getUserEmail()));
        table.put("appversion", getAppVersion());
        table.put("imei", nullToEmpty(getImei()));
        table.put("firebaseid", nullToEmpty(getFirebaseId()));
        table.put("deviceid", nullToEmpty(getDeviceId()));

        table.put("customer", nullToEmpty(customer));

        String st = SenderClass.getInstance().send(HdServer, XmlUtils.toXml(table, table2), TYPE_XML);

        return new ReturnInfo(st, method);
    }

    ReturnInfo saveRequesterStates(String method, String customer, String states) {
        // Same identity set as getStatesByCustomer, plus the states text, which is null-safe.
        Hashtable<String, String> table = new Hashtable();
        Hashtable<String, String> table2 = new Hashtable();

        table.put("method", method);

        table.put("os", getOperatingSystem());
        table.put("useremail", nullToEmpty(getUserEmail()));
        table.put("appversion", getAppVersion());
        table.put("imei", nullToEmpty(getImei()));
        table.put("firebaseid", nullToEmpty(getFirebaseId()));
        table.put("deviceid", nullToEmpty(getDeviceId()));

        table.put("customer", nullToEmpty(customer));

        table.put("states", nullToEmpty(states));

        String st = SenderClass.getInstance().send(HdServer, XmlUtils.toXml(table, table2), TYPE_XML);

        return new ReturnInfo(st, method);
    }

    /**
     * method doubles as the ReturnInfo tag. Every parameter here goes through nullToEmpty.
     */
    ReturnInfo getRequestDetail(String method, String customer, String rid, String moduleid)
    {
        // method is put as given and must be non-null, unlike the other arguments. This call sends
        // osversion, which getRequestsByRequester does not.
        Hashtable<String, String>table = new Hashtable();
        Hashtable<String, String>table2 = new Hashtable();

        table.put("method", method);
        table.put("os", getOperatingSystem());
        table.put("useremail", nullToEmpty(getUserEmail()));
        table.put("osversion", getOSversion());
        table.put("imei", nullToEmpty(getImei()));
        table.put("appversion", getAppVersion());
        table.put("firebaseid", nullToEmpty(getFirebaseId()));
        table.put("deviceid", nullToEmpty(getDeviceId()));

        // Request parameters
        table.put("customer", nullToEmpty(customer));
        table.put("rid", nullToEmpty(rid));
        table.put("moduleid", nullToEmpty(moduleid));

        String st = SenderClass.getInstance().send(HdServer, XmlUtils.toXml(table, table2), TYPE_XML);

        return new ReturnInfo(st, method);
    }

    /**
     * method doubles as the ReturnInfo tag. Every parameter here goes through nullToEmpty.
     */
    ReturnInfo saveCommentRequest(String method, String customer, String rid, String comment) {
        // Mirrors getRequestDetail but carries comment instead of moduleid. CommentRequest sends
        // the same request keys under a fixed method name, together with the full profile.
        Hashtable<String, String> table = new Hashtable();
        Hashtable<String, String> table2 = new Hashtable();

        table.put("method", method);

        table.put("os", getOperatingSystem());
        table.put("useremail", nullToEmpty(getUserEmail()) );
        table.put("osversion", getOSversion());
        table.put("imei", nullToEmpty(getImei()));
        table.put("appversion", getAppVersion());
        table.put("firebaseid", nullToEmpty(getFirebaseId()));
        table.put("deviceid", nullToEmpty(getDeviceId()));

        // Request parameters
        table.put("customer", nullToEmpty(customer));
        table.put("rid", nullToEmpty(rid));
        table.put("comment", nullToEmpty(comment));

        String st = SenderClass.getInstance().send(HdServer, XmlUtils.toXml(table, table2), TYPE_XML);

        return new ReturnInfo(st, method);
    }
    /**
     * No customer argument is taken, so the customer sent is the one addCommonData read from
     * PreferencesUtil.
     */
    ReturnInfo LoadNew(String id){
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();
        addCommonData(table);

        table.put("method", "getnew");
        table.put("id", nullToEmpty(id));

        String st = SenderClass.getInstance().send(HdServer,
                XmlUtils.toXml(table, table2), TYPE_XML);

        return  new ReturnInfo(st, "getnew");
    }

    /**
     * The category is sent under the key "id".
     */
    ReturnInfo LoadDescripts(String customer,String category){
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();

        addCommonData( table);

        table.put("method", "loaddescripts");
        table.put("customer",nullToEmpty( customer));
        table.put("id", nullToEmpty(category));

        String st = SenderClass.getInstance().send(HdServer,
                XmlUtils.toXml(table, table2), TYPE_XML);

        return  new ReturnInfo(st, "loaddescripts");
    }

    /**
     * data is forwarded as one opaque string; null becomes "".
     */
    ReturnInfo savePrefs(String customer, String data){
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();

        addCommonData( table);

        table.put("method", "saveprefs");
        table.put("customer", nullToEmpty(customer));
        table.put("data", nullToEmpty(data));

        String st = SenderClass.getInstance().send(HdServer,
                XmlUtils.toXml(table, table2), TYPE_XML);

        return  new ReturnInfo(st, "saveprefs");
    }

    /**
     * The single argument, data, is sent under the customer key and replaces the stored customer.
     */
    ReturnInfo ListRequests(String data) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();

        addCommonData(table);

        table.put("method", "listrequests");
        table.put("customer", nullToEmpty(data));

        String st = SenderClass.getInstance().send(HdServer,
                XmlUtils.toXml(table, table2), TYPE_XML);

        return new ReturnInfo(st, "listrequests");
    }

    /**
     * rid identifies the request; both arguments are null-safe.
     */
    ReturnInfo DetailRequest(String customer, String rid) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();

        addCommonData(table);

        table.put("method", "detailrequest");
        table.put("customer", nullToEmpty(customer));
        table.put("rid", nullToEmpty(rid));

        String st = SenderClass.getInstance().send(HdServer,
                XmlUtils.toXml(table, table2), TYPE_XML);

        return new ReturnInfo(st, "detailrequest");
    }

    /**
     * data is sent under the key "comment".
     */
    ReturnInfo CommentRequest(String customer, String rid, String data) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();

        addCommonData(table);

        table.put("method", "commentrequest");
        table.put("customer", nullToEmpty(customer));
        table.put("rid", nullToEmpty(rid));
        table.put("comment", nullToEmpty(data));

        String st = SenderClass.getInstance().send(HdServer,
                XmlUtils.toXml(table, table2), TYPE_XML);

        return new ReturnInfo(st, "commentrequest");
    }

    /**
     * classe is forwarded under its own key, with loadlocais as both the method name and the tag.
     */
    ReturnInfo LoadLandmarks(String customer, String classe){
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();

        addCommonData( table);

        table.put("method", "loadlocais");
        table.put("customer",nullToEmpty( customer));
        table.put("classe", nullToEmpty(classe));

        String st = SenderClass.getInstance().send(HdServer,
                XmlUtils.toXml(table, table2), TYPE_XML);

        return  new ReturnInfo(st, "loadlocais");
    }

    /**
     * Like LoadNew, this relies on the stored customer; fileid is sent under "id".
     */
    ReturnInfo GetFile(String fileid){
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();

        addCommonData( table);

        table.put("method", "loadfile");
        table.put("id", nullToEmpty(fileid));

        String st = SenderClass.getInstance().send(HdServer,
                XmlUtils.toXml(table, table2), TYPE_XML);

        return  new ReturnInfo(st, "loadfile");
    }

    /**
     * Uses addReducedData only, so no profile, os, version or imei keys are sent.
     */
    ReturnInfo GetCustomerStatus(){
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();

        addReducedData(table);

        table.put("method", "getcustomerstates");

        String st = SenderClass.getInstance().send(HdServer,
                XmlUtils.toXml(table, table2), TYPE_XML);

        return  new ReturnInfo(st, "getcustomerstates");
    }

    /**
     * Posts hand-written XML instead of XmlUtils output. method is both sent in the document and
     * used as the ReturnInfo tag.
     */
    public ReturnInfo saveMoraqui( String method, Moraqui moraqui){
        String xml = createSaveMoraquiXml(method, moraqui);
        String st = SenderClass.getInstance().send(HdServer, xml, TYPE_XML);

        return  new ReturnInfo(st, method);
    }

    private String createSaveMoraquiXml( String method, Moraqui moraqui){
        // Elements appear in the order of the appends below, tab-indented with a newline after
        // each. Only title and code go through escapeXml; every other value is inserted as read.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        String customer = PreferencesUtil.getCustomer(App.getAppContext());

        String email = sharedPref.getString("key_email", "");
        String firebaseid = sharedPref.getString("key_firebaseid", "");

        // Formats in the device's default time zone, with a 24-hour clock and seconds precision.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<Data>\n");

        // method is inserted without escaping, so it must not contain XML special characters.
        sb.append("\t<method>").append(method).append("</method>\n");
        sb.append("\t<os>").append(nullToEmpty(System.getProperty("os.name"))).append("</os>\n");
        sb.append("\t<firebaseid>").append(nullToEmpty(firebaseid)).append("</firebaseid>\n");
        sb.append("\t<appversion>").append(BuildConfig.VERSION_CODE).append("</appversion>\n");
        sb.append("\t<customer>").append(nullToEmpty(customer)).append("</customer>\n");
        sb.append("\t<useremail>").append(nullToEmpty(email)).append("</useremail>\n");
        sb.append("\t<title>").append(escapeXml(moraqui.getLabel())).append("</title>\n");
        sb.append("\t<code>").append(escapeXml(moraqui.getCode())).append("</code>\n");
        sb.append("\t<deviceid>").append(nullToEmpty(getDeviceId()) ).append( "</deviceid>\n");

        sb.append("\t<qrcode>\n");
        // getQrcodeFile supplies the fname, fmime and file children, already indented one level
        // deeper than qrcode.
        sb.append(getQrcodeFile(moraqui));
        sb.append("\t</qrcode>\n");

        sb.append("\t<latitude>").append(moraqui.getLatitude()).append("</latitude>\n");
        sb.append("\t<longitude>").append(moraqui.getLongitude()).append("</longitude>\n");

        // new Date(long) treats getDateSave as epoch milliseconds; validto is always sent as an
        // empty element.
        sb.append("\t<validfrom>").append(sdf.format(new Date(moraqui.getDateSave()))).append("</validfrom>\n");
        sb.append("\t<validto></validto>\n");

        sb.append("</Data>\n");

        return sb.toString();
    }

    // Escapes XML special characters; null stays null
    private String escapeXml(String valor){
        if (valor == null)
            return null;
        // Ampersands must be replaced first. Done later, the & inside an already produced "&lt;"
        // would turn into "&amp;lt;". With this order "a<b & c" becomes "a&lt;b &amp; c".
        return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    // Builds the file elements with the code's QR image as Base64 JPEG; null on failure
    private String getQrcodeFile(Moraqui moraqui){
        StringBuilder retorno = new StringBuilder();

        Bitmap bitmap=null;

        try {
            // width sets the edge length of the generated QR bitmap; the code text is encoded with
            // TEXT_TYPE and no extra Bundle.
            int width = 100;
            QRGEncoder qrgEncoder = new QRGEncoder(moraqui.getCode(), null, "TEXT_TYPE", width);
            // The millisecond timestamp names the file, so a timestamp N gives the name "N.jpg".
            long now = System.currentTimeMillis();

            bitmap = qrgEncoder.encodeAsBitmap();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 100 is the highest JPEG setting; the whole image is held in memory before
            // encoding.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] imageBytes = baos.toByteArray();
            // Base64.DEFAULT inserts line breaks into long output, so the file element's text
            // spans several lines.
            String imageString = Base64.encodeToString(imageBytes, Base64.DEFAULT);

            // Each closing tag is assembled from two appends, which produces the same text as a
            // single "</fname>".
            retorno.append("\t\t<fname>").append( now + ".jpg").append("</fname").append(">\n");
            retorno.append("\t\t<fmime>").append("image/jpg").append("</fmime").append(">\n");
            retorno.append("\t\t<file>").append(imageString).append("</file").append(">\n");

        } catch (WriterException | NullPointerException e) {
            // Either exception discards the whole block: the stack trace is printed and null is
            // returned instead of partial elements.
            e.printStackTrace();
            return null;
        }

        return retorno.toString();
    }

    public ReturnInfo removeMoraqui( String method, Moraqui moraqui){
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();

        // Reduced identity plus os and version. The entry is identified by its guid, which is put
        // raw and must be non-null.
        addReducedData(table);

        table.put("method", method);

        table.put("os", nullToEmpty(System.getProperty("os.name")));
        table.put("appversion", String.valueOf(BuildConfig.VERSION_CODE));

        table.put("moraquiid", moraqui.getGuid() );

        String st = SenderClass.getInstance().send(HdServer,
                XmlUtils.toXml(table, table2), TYPE_XML);

        return  new ReturnInfo(st, method);
    }

    public ReturnInfo getMoraquiListByRequester( String method){
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();

        addReducedData(table);

        table.put("method", method);

        table.put("os", nullToEmpty(System.getProperty("os.name")));
        table.put("appversion", String.valueOf(BuildConfig.VERSION_CODE));

        // The ordering is fixed as ascending, and no other filter is sent.
        table.put("orderby", "asc" );

        String st = SenderClass.getInstance().send(HdServer,
                XmlUtils.toXml(table, table2), TYPE_XML);

        return  new ReturnInfo(st, method);
    }

    ReturnInfo getServer(ServappRequest request){
        // JSON path: Gson serializes the request using its declared class, and the body is posted
        // to HdServer with "servapp" appended and the GeoJSON content type. The suffix doubles as
        // the ReturnInfo tag.
        Gson gson = new Gson();
        String jsonin = gson.toJson(request, ServappRequest.class);

        String str = SenderClass.getInstance().send(HdServer + "servapp", jsonin, TYPE_GEOJSON);

        return new ReturnInfo(str, "servapp");
    }

    ReturnInfo getHierarchy(ServappRequest request){
        Gson gson = new Gson();
        String jsonin = gson.toJson(request, ServappRequest.class);

        // Same path as getServer, with "hierarchy" as both the suffix and the tag.
        String str = SenderClass.getInstance().send(HdServer + "hierarchy", jsonin, TYPE_GEOJSON);

        return new ReturnInfo(str, "hierarchy");
    }

    ReturnInfo getFidelizar(FidelizarRequest request){
        Gson gson = new Gson();
        String jsonin = gson.toJson(request, FidelizarRequest.class);

        // This suffix begins with a slash and is joined to HdServer by plain concatenation; the
        // tag keeps the slash too.
        String str = SenderClass.getInstance().send(HdServer + "/fidelizar", jsonin, TYPE_GEOJSON);

        return new ReturnInfo(str, "/fidelizar");
    }

    ReturnInfo getValidar(ValidarRequest request){
        Gson gson = new Gson();
        String jsonin = gson.toJson(request, ValidarRequest.class);

        // Same as getFidelizar, with the validar suffix.
        String str = SenderClass.getInstance().send(HdServer + "/validar", jsonin, TYPE_GEOJSON);

        return new ReturnInfo(str, "/validar");
    }

    ReturnInfo getInformar(InformarRequest request){
        Gson gson = new Gson();
        String jsonin = gson.toJson(request, InformarRequest.class);

        // Same as getFidelizar, with the informar suffix.
        String str = SenderClass.getInstance().send(HdServer + "/informar", jsonin, TYPE_GEOJSON);

        return new ReturnInfo(str, "/informar");
    }

    ReturnInfo sendConfigInfo(){

        // The point geometry is fixed at zero on all three axes; no location is read for
        // registration.
        Geometry geometry = new Geometry(0.0, 0.0, 0.0);

        ConfigRequest configRequest;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());

        String customer = PreferencesUtil.getCustomer(App.getAppContext());

        String nome = sharedPref.getString("key_nome", "");
        String morada = sharedPref.getString("key_morada", "");
        String telefone = sharedPref.getString("key_telefone", "");
        String email = sharedPref.getString("key_email", "");
        String password = sharedPref.getString("key_password", "");
        String userid = sharedPref.getString("key_userid", "");
        String codpostal = sharedPref.getString("key_codpostal", "");
        String locpostal = sharedPref.getString("key_locpostal", "");
        String data = sharedPref.getString("key_datan", "");
        String socio = sharedPref.getString("key_socio", "");
        String militante = sharedPref.getString("key_militante", "");
        String estrutura = sharedPref.getString("key_estrutura", "");
        String field1 = sharedPref.getString("key_field1", "");
        String field2 = sharedPref.getString("key_field2", "");
        String field3 = sharedPref.getString("key_field3", "");
        String field4 = sharedPref.getString("key_field4", "");
        // key_device is a separate preference from key_deviceid, and both are passed into the
        // ConfigRequest.
        String device = sharedPref.getString("key_device", "");
        String firebaseid = sharedPref.getString("key_firebaseid", "");
        String deviceid = sharedPref.getString("key_deviceid", "");

        // As in addCommonData, the Firebase id stands in when no user id is stored. Values go in
        // without nullToEmpty. Preference keys default to "", and customer is passed as PreferencesUtil
        // returns it.
        configRequest = new ConfigRequest(nome, customer, morada, telefone, email, password, userid.equals("") ? firebaseid : userid,
                codpostal, locpostal, data, socio, militante, estrutura, field1, field2, field3, field4, device, deviceid);

        // Wraps the properties in a GeoJSON Feature so the body posted to "appreg" carries a
        // geometry alongside the profile.
        Feature feature  = new Feature(geometry, configRequest);

        Gson gson = new Gson();
        String jsonin = gson.toJson(feature, Feature.class);

        String str = SenderClass.getInstance().send(HdServer + "appreg", jsonin, TYPE_GEOJSON);

        return new ReturnInfo(str, "appreg");
    }

    public ReturnInfo removeDevice( String method){
        Hashtable<String, String> table = new Hashtable<String, String>();
        Hashtable<String, String> table2 = new Hashtable<String, String>();

        // Reduced identity plus os, os version and app version. method is both sent and used as
        // the tag.
        addReducedData(table);

        table.put("method", method);

        table.put("osversion", android.os.Build.VERSION.RELEASE);
        table.put("appversion", String.valueOf(BuildConfig.VERSION_CODE));
        table.put("os", nullToEmpty(System.getProperty("os.name")));

        String st = SenderClass.getInstance().send(HdServer,
                XmlUtils.toXml(table, table2), TYPE_XML);

        return  new ReturnInfo(st, method);
    }

    // Returns an empty string for null
    private String nullToEmpty( String valor){
        // Hashtable rejects null values, so callers route nullable text through here before put.
        // Non-null text, including "", passes through unchanged.
        if ( valor == null)
            return "";
        else
            return valor;
    }
}
