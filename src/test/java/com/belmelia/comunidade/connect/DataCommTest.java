package com.belmelia.comunidade.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belmelia.comunidade.Feedback;
import com.belmelia.comunidade.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

        Feedback cached = new Feedback();
        DataComm.getCustomerAreas(cached, TestServer.CUSTOMER);
        assertTrue(cached.await().success);
        assertEquals(live.data, cached.data);

        Feedback none = new Feedback();
        DataComm.getCustomerAreas(none, "VNT");
        assertFalse(none.await().success);
        assertEquals("Dados não recebidos", none.data);
    }
}
