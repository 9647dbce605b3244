/*
 * Tests how NotificationService turns a push message into a system notification, and how queued
 * web service calls are sent once the network returns. setUp resets state with Run.fresh and
 * starts the configured stub server. deliver builds a message, passes it to a service built by
 * Robolectric and returns the posted notifications. The tap intent opens ProcessesActivity for the
 * configured customer, or StartupActivity with the short name for another customer. The last test
 * changes the ping host and network capabilities to start sending the queue.
 */
package com.belmelia.comunidade.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.work.WorkManager;

import com.belmelia.comunidade.Run;
import com.belmelia.comunidade.TestServer;
import com.belmelia.comunidade.activities.MainActivity;
import com.belmelia.comunidade.activities.process.ProcessesActivity;
import com.belmelia.comunidade.activities.settings.StartupActivity;
import com.belmelia.comunidade.data.DBHelper;
import com.belmelia.comunidade.data.Moraqui;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.List;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        Run.fresh();
        server = TestServer.startConfigured();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private List<Notification> deliver(String customer) {
        // The title and body keys fill the message's notification part, and the remaining keys
        // travel as data. message_result is the text later shown in the dialog.
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Pedido 1001");
        message.putString("gcm.n.body", "O seu pedido mudou de estado.");
        message.putString("customer_shortname", customer);
        message.putString("requesttypeid", "101");
        message.putString("message_result", "Buraco na via: pedido resolvido.");
        Robolectric.setupService(NotificationService.class).onMessageReceived(new RemoteMessage(message));
        // Returns every notification posted so far, so a second call in the same test would also
        // include the earlier ones.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void messageForTheCurrentCustomerOpensItsRequestTypes() throws Exception {
        // MainActivity is set up first because, as the second test checks, a message delivered
        // before any activity exists posts nothing.
        Robolectric.buildActivity(MainActivity.class).setup();
        List<Notification> shown = deliver(TestServer.CUSTOMER);
        assertEquals(1, shown.size());
        assertEquals("Pedido 1001", shown.get(0).extras.getString(Notification.EXTRA_TITLE));

        // getSavedIntent reads the intent wrapped in the PendingIntent. Opening ProcessesActivity
        // with it must end in a dialog showing the message_result text.
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(ProcessesActivity.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(ProcessesActivity.class, open).setup();
        Run.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20);
        TextView text = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertEquals("Buraco na via: pedido resolvido.", text.getText().toString());
    }

    @Test
    public void hiddenAppShowsNothingAndAnotherCustomerGoesThroughStartup() throws Exception {
        // With no activity set up, the message posts no notification at all.
        assertTrue(deliver("VNT").isEmpty());

        Robolectric.buildActivity(MainActivity.class).setup();
        List<Notification> shown = deliver("VNT");
        // For a customer other than the configured one, the tap leads to StartupActivity and
        // carries that customer's short name.
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(StartupActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("VNT", open.getStringExtra("customer_shortname"));
    }

    @Test
    public void queuedCallsAreSentOnceTheNetworkIsBack() throws Exception {
        // As after an online start: no replay is pending yet.
        WorkManager.getInstance(app).cancelAllWork();
        // "host.invalid" uses the reserved .invalid name, which never resolves, so the ping check
        // fails while the calls are queued.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_pinghost", "host.invalid").commit();
        // What ConfigActivity and CaptureActivity queue when they save offline.
        DBHelper db = DBHelper.get();
        // One place and two queue rows, as saved offline: appreg with no params and savemoraqui
        // carrying the place as JSON.
        long id = db.saveMoraqui("KJH-GLWT-FMX", "-8.8368", "13.2343", 1000L);
        Moraqui moraqui = db.getMoraquiById(String.valueOf(id));
        moraqui.setLabel("Casa");
        db.updateMoraqui(moraqui);
        db.saveWebservice("appreg", null, 1L);
        db.saveWebservice("savemoraqui", new Gson().toJson(moraqui), 2L);
        // Several Run.step rounds give any background sending a chance to run, yet no queued call
        // may reach the server while the ping host is unreachable.
        for (int i = 0; i < 4; i++)
            Run.step();
        assertEquals(0, server.calls("appreg") + server.calls("savemoraqui"));

        // The network comes back: a validated connection, and the ping host answers.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_pinghost", "127.0.0.1").commit();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // INTERNET and VALIDATED capabilities are set on the active network, and each registered
        // callback is then told directly about the change.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), capabilities);

        // Once the pending queue is empty, the server must hold one appreg call and one place for
        // the device, and the local place must have a guid from the sync.
        Run.until(() -> db.isWebserviceEmpty(true), 200);
        assertEquals(1, server.calls("appreg"));
        assertEquals(1, server.moraquis(TestServer.CUSTOMER, TestServer.DEVICE).size());
        assertTrue(db.getMoraquiById(String.valueOf(id)).getGuid() != null);
    }
}
