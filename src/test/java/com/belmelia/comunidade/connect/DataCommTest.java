/*
 * Exercises DataComm against the stub server and waits on a Feedback for each asynchronous reply.
 * The first test shows the area list served from cache once the server is stopped, and failing for
 * a customer that was never fetched. The second shows an unknown customer answered with the
 * ERRNOCONFIG code as data, and saved preferences reaching the server's registration for the
 * configured device.
 */
package com.belmelia.comunidade.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belmelia.comunidade.Feedback;
import com.belmelia.comunidade.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class DataCommTest {

    @Test
    public void refusedConnectionFallsBackToTheCachedPayload() throws Exception {
        ReplacementServer server = TestServer.start("hierarchy.json");
        TestServer.configure(server);
        Feedback live = new Feedback();
        DataComm.getCustomerAreas(live, TestServer.CUSTOMER);
        live.await();
        assertTrue(live.success);
        assertTrue(((String) live.data).startsWith("<data>"));
        server.stop();

        // After the stop, the same call must succeed with exactly the payload of the live call, so
        // that call is what filled the cache.
        Feedback cached = new Feedback();
        DataComm.getCustomerAreas(cached, TestServer.CUSTOMER);
        assertTrue(cached.await().success);
        assertEquals(live.data, cached.data);

        // "VNT" was never fetched, so there is no cached copy and the call fails with the "Dados
        // não recebidos" message.
        Feedback none = new Feedback();
        DataComm.getCustomerAreas(none, "VNT");
        assertFalse(none.await().success);
        assertEquals("Dados não recebidos", none.data);
    }

    @Test
    public void unknownCustomerIsRefusedAndPrefsReachTheRegistration() throws Exception {
        ReplacementServer server = TestServer.start("hierarchy.json");
        TestServer.configure(server);
        Context context = RuntimeEnvironment.getApplication();
        Feedback unknown = new Feedback();
        DataComm.getCustomerInfo(context, unknown, "XYZ", "s");
        // Success with "ERRNOCONFIG" as the data matches ReturnInfo counting that NO code as OK.
        assertTrue(unknown.await().success);
        assertEquals("ERRNOCONFIG", unknown.data);

        Feedback info = new Feedback();
        DataComm.getCustomerInfo(context, info, TestServer.CUSTOMER, "s");
        // The customer info result is not asserted, but it is awaited so that savePrefs runs only
        // after that call has finished.
        info.await();
        Feedback prefs = new Feedback();
        DataComm.savePrefs(prefs, TestServer.CUSTOMER, "1,3");
        assertTrue(prefs.await().success);
        assertEquals("1,3", server.registration(TestServer.CUSTOMER, TestServer.DEVICE).prefs);
        server.stop();
    }
}
