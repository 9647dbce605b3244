/*
 * Calls WebHelper.grabCustomerInfo against the stub server and checks the Feedback for action
 * "customerinfo", success and XML data. It also checks that the server saw exactly one
 * customerinfo call and that the stored customer info count reached 1. The finally block stops the
 * server even when an assertion fails.
 */
package com.belmelia.comunidade.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belmelia.comunidade.Feedback;
import com.belmelia.comunidade.TestServer;
import com.belmelia.comunidade.utils.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class WebHelperTest {

    @Test
    public void grabCustomerInfoReachesTheServerAndCountsTheReply() throws Exception {
        ReplacementServer server = TestServer.start("hierarchy.json");
        try {
            TestServer.configure(server);
            Feedback feedback = new Feedback();
            WebHelper.grabCustomerInfo(feedback, TestServer.CUSTOMER, null);
            feedback.await();
            assertEquals("customerinfo", feedback.action);
            assertTrue(feedback.success);
            assertTrue(((String) feedback.data).startsWith("<data>"));
            assertEquals(1, server.calls("customerinfo"));
            assertEquals(1, PreferencesUtil.getCustomerInfoCount(RuntimeEnvironment.getApplication()));
        } finally {
            server.stop();
        }
    }
}
