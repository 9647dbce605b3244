/*
 * A static facade over the default SharedPreferences that reads and writes each piece of app state
 * under a fixed key. Most getters fall back to "", with exceptions: the domain defaults to null,
 * the test flag to false and the counter to 0. Interests are stored as one string of
 * "code=checked" pairs separated by commas. getInterests, getInterestsFiltered, saveInterests and
 * saveInterestsIds convert between that string and Interest lists. The last location is stored as
 * Coords JSON through Gson. Writes use apply(), which updates memory at once and saves to disk in
 * the background.
 */
package com.belmelia.comunidade.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.belmelia.comunidade.data.Coords;
import com.belmelia.comunidade.data.Interest;

import java.util.ArrayList;
import java.util.List;

public class PreferencesUtil {

    /**
     * Holds text such as "a=1,b=0". The number after '=' is the checked flag, and getInterests
     * parses it as an int.
     */
    private static final String INTERESTS = "key_userinterests";

    /**
     * Overwrites each listed key with "", false or 0 instead of removing it. After a reset,
     * getDomainName therefore returns "" rather than its null default. key_moraqui,
     * key_configserver and key_pinghost are not written here and keep their values.
     */
    public static void reset(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("key_customer", "");
        editor.putString("key_server", "");
        editor.putString("key_customername", "");
        editor.putString("key_email", "");
        editor.putString("key_nome", "");
        editor.putString("key_morada", "");
        editor.putString("key_telefone", "");
        editor.putString("key_codpostal", "");
        editor.putString("key_locpostal", "");
        editor.putString("key_datan", "");
        editor.putString("key_socio", "");
        editor.putString("key_militante", "");
        editor.putString("key_estrutura", "");
        editor.putString("key_field1", "");
        editor.putString("key_field2", "");
        editor.putString("key_field3", "");
        editor.putString("key_field4", "");
        editor.putString("key_deviceid", "");
        editor.putString("key_userid", "");
        editor.putString("key_last_location", "");
        editor.putString("key_domain", "");
        editor.putString(INTERESTS, "");
        editor.putString("key_hierarchyJson", "");
        editor.putBoolean("key_TestIdentifier", false);
        editor.putBoolean("first_time_setting_interests", false);
        editor.putString("UserResidenciaData", "");
        editor.putString("InfoResidenciaData", "");
        editor.putString("key_assentimento", "");
        // Sets the counter kept by setCustomerInfoCount back to 0.
        editor.putInt("key_customerifocount", 0);

        // A single apply commits every reset value together.
        editor.apply();
    }

    public static String getCustomer(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("key_customer", "");
    }

    public static void setCustomer(Context context, String customerId) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("key_customer", customerId);
        editor.apply();
    }

    public static String getCustomerName(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("key_customername", "");
    }

    public static void setCustomerName(Context context, String name) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("key_customername", name);
        editor.apply();
    }

    public static void setServerName(Context context, String serverName) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("key_server", serverName);
        editor.apply();
    }

    public static String getServerName(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("key_server", "");
    }

    /**
     * Unlike the other string getters, this one returns null when the domain has never been set.
     */
    public static String getDomainName(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("key_domain", null);
    }

    public static void setDomainName(Context context, String domain) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("key_domain", domain);
        editor.apply();
    }

    /**
     * Stores latitude, longitude and altitude, the only parts of the Location that are saved.
     */
    public static void setLastLocation(Context context, Location location) {
        Coords coords = new Coords(location.getLatitude(), location.getLongitude(), location.getAltitude());
        String json = new Gson().toJson(coords, Coords.class);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("key_last_location", json);
        editor.apply();
    }

    public static Coords getLastLocation(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String coords = sharedPreferences.getString("key_last_location", "{}");
        // Returns null when no location was ever stored. Any other text is handed to Gson.
        if (coords.equals("{}")) return null;
        return new Gson().fromJson(coords, Coords.class);
    }

    /**
     * Returns the raw "code=checked" string with nothing parsed.
     */
    public static String getFullInterests(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(INTERESTS, "");
    }

    public static List<Interest> getInterests(Context context) {
        List<Interest> interests = new ArrayList<>();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String interestsValue = sharedPreferences.getString(INTERESTS, "");
        // The stored value can be null, so it is replaced by "" before splitting.
        if (interestsValue == null) interestsValue = "";
        String[] allInterests = interestsValue.split(",");
        for (String strInterest : allInterests) {
            String[] divided = strInterest.split("=");
            // Pieces without '=' are skipped, so "" yields an empty list. "a=1=2" gives code a
            // with checked 1, and a checked part that is not a number makes Integer.parseInt
            // throw.
            if (divided != null && divided.length >= 2) {
                Interest interest = new Interest(divided[0], Integer.parseInt(divided[1]));
                interests.add(interest);
            }
        }
        return interests;
    }

    /**
     * Returns the codes of checked interests joined by commas, or null when none is checked. For
     * example, "a=1,b=0,c=1" gives "a,c".
     */
    public static String getInterestsFiltered(Context context) {
        List<Interest> allInterests = getInterests(context);

        String interestsVerified = null;
        for (Interest interest : allInterests) {
            if (interest.getChecked() == 0) continue;
            if (interestsVerified == null) interestsVerified = "";
            else interestsVerified += ",";
            interestsVerified += interest.getCodigo() + "";
        }

        return interestsVerified;
    }

    /**
     * Writes the string as given. getInterests can read it only if it follows the "code=checked"
     * format.
     */
    public static void saveInterests(Context context, String interests) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(INTERESTS, interests);
        editor.apply();
    }

    /**
     * Serialises the list in order, so [a checked, b unchecked] becomes "a=1,b=0".
     */
    public static void saveInterests(Context context, List<Interest> interests) {
        String interestsVerified = null;
        for (Interest interest : interests) {
            if (interestsVerified == null) interestsVerified = "";
            else interestsVerified += ",";

            interestsVerified += interest.getCodigo() + "=" + interest.getChecked();
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // An empty list leaves interestsVerified null. SharedPreferences treats putString with
        // null as removing the key, so getInterests then sees "".
        editor.putString(INTERESTS, interestsVerified);
        editor.apply();
    }

    /**
     * Marks a stored interest checked only when its code appears in ids and unchecks every other
     * one. Ids with no stored interest are ignored, so this never adds entries.
     */
    public static void saveInterestsIds(Context context, List<String> ids) {
        List<Interest> interests = getInterests(context);

        for (Interest interest : interests) {
            boolean found = false;
            for (String id : ids) {
                if (id.equals(interest.getCodigo())) {
                    found = true;
                    break;
                }
            }
            interest.setChecked(found ? 1 : 0);
        }

        saveInterests(context, interests);
    }

    public static String getMoraqui(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("key_moraqui", "");
    }

    public static void setMoraqui(Context context, String moraqui) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("key_moraqui", moraqui);
        editor.apply();
    }

    /**
     * The address of the configuration server (hierarchy, appreg, servapp).
     */
    public static String getConfigServer(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("key_configserver", "https://config.example/");
    }

    /**
     * The host that is pinged to tell whether the network is up.
     */
    public static String getPingHost(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Read by NetworkUtils.networkAvailable as the target of its ping.
        return sharedPreferences.getString("key_pinghost", "google.com");
    }

    public static String getHierarchyJson(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("key_hierarchyJson", "");
    }

    public static void saveHierarchyJson(Context context, String json) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("key_hierarchyJson", json);
        editor.apply();
    }

    public static void setTestIdentifier(Context context, boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("key_TestIdentifier", value);
        editor.apply();
    }

    public static boolean getTestIdentifier(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean("key_TestIdentifier", false);
    }

    public static void setDeviceId(Context context, String id) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("key_deviceid", id);
        editor.apply();
    }

    public static String getDeviceId(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("key_deviceid", "");
    }

    /**
     * Adds one to the stored count, starting from 0 when the key is absent, so the first call
     * stores 1.
     */
    public static void setCustomerInfoCount(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int count = sharedPreferences.getInt("key_customerifocount", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("key_customerifocount", ++count);
        editor.apply();
    }

    public static int getCustomerInfoCount(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getInt("key_customerifocount", 0);
    }

    /**
     * The JSON is stored as given with no parsing, and reset clears it to "".
     */
    public static void setUserResidenciaJson(Context context, String json) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("UserResidenciaData", json);
        editor.apply();
    }

    public static String getUserResidenciaJson(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("UserResidenciaData", "");
    }

    public static void setInfoResidenciaData(Context context, String json) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("InfoResidenciaData", json);
        editor.apply();
    }

    public static String getInfoResidenciaData(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("InfoResidenciaData", "");
    }
}
