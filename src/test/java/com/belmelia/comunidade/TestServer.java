package com.belmelia.comunidade;

import android.content.Context;
import android.preference.PreferenceManager;

import com.belmelia.comunidade.connect.DataComm;
import com.belmelia.comunidade.globals.Globals;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubserver.ReplacementServer;

/**
 * Starts the replacement server in-process and points the app's settings at it, as a configured
 * device of customer CMT would have them.
 */
public class TestServer {
    public static final String CUSTOMER = "CMT";
    public static final String DEVICE = "device-test-1";

    public static ReplacementServer start(String hierarchyFile) throws Exception {
        ReplacementServer server = ReplacementServer.start(0, new File("stubs/server/data"), hierarchyFile);
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("key_configserver", server.configBase())
                .putString("key_pinghost", "127.0.0.1")
                .putString("key_deviceid", DEVICE)
                .commit();
        return server;
    }

    /**
     * The settings a chosen customer leaves (what StartupActivity stores for a single customer).
     */
    public static void configure(ReplacementServer server) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_customer", CUSTOMER)
                .putString("key_server", "Comunidade Teste")
                .putString("key_customername", "Comunidade Teste")
                .putString("key_domain", server.baseUrl() + "customer")
                .putString("key_email", "teste@example.org")
                .commit();
    }

    /**
     * A configured device whose customer information was fetched and stored, as after a first
     * start.
     */
    public static ReplacementServer startConfigured() throws Exception {
        ReplacementServer server = start("hierarchy.json");
        configure(server);
        Feedback info = new Feedback();
        DataComm.getCustomerInfo(RuntimeEnvironment.getApplication(), info, CUSTOMER, null);
        Globals.saveApplication((String) info.await().data);
        return server;
    }
}
