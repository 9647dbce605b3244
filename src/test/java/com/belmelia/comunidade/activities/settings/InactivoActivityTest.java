/*
 * Covers the screen shown to a user who is not yet active or validated. The first test registers a
 * device for CMT and marks it active but unvalidated on the server. It then follows startup into
 * this screen, resends the confirmation e-mail, and tries validation both before and after the
 * server validates the address. The second test sends a failed loadareas reply directly through
 * CommCall and checks that the areas stored beforehand through Globals are kept.
 */
package com.belmelia.comunidade.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.belmelia.comunidade.Feedback;
import com.belmelia.comunidade.R;
import com.belmelia.comunidade.Run;
import com.belmelia.comunidade.TestServer;
import com.belmelia.comunidade.activities.MainActivity;
import com.belmelia.comunidade.connect.DataComm;
import com.belmelia.comunidade.connect.DataList;
import com.belmelia.comunidade.globals.Globals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class InactivoActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Run.fresh();
    }

    @Test
    public void userNotValidatedLandsHereResendsThenValidatesIntoTheMainScreen() throws Exception {
        ReplacementServer server = TestServer.start("hierarchy.json");
        TestServer.configure(server);
        DataComm.getCustomerInfo(app, new Feedback(), "CMT", "s");
        Run.until(() -> server.registration("CMT", TestServer.DEVICE) != null, 100);
        // The arguments true and false mean active but not validated, which is exactly what the
        // activo and validado extras are asserted to carry below.
        server.setUserState("CMT", TestServer.DEVICE, true, false);

        Robolectric.buildActivity(StartupActivity.class, new Intent().putExtra("customer_shortname", "CMT")).setup();
        Intent next = Run.nextActivity(300);
        assertEquals(InactivoActivity.class.getName(), next.getComponent().getClassName());
        // Each default is the opposite of the expected value, so a missing extra fails the
        // assertion instead of passing by accident.
        assertTrue(next.getBooleanExtra("activo", false));
        assertFalse(next.getBooleanExtra("validado", true));
        assertEquals("CMT", next.getStringExtra("customer_shortname"));

        InactivoActivity inactive = Robolectric.buildActivity(InactivoActivity.class, next).setup().get();
        assertEquals(inactive.getString(R.string.user_waiting_validation), ((TextView) inactive.findViewById(R.id.txtTitle)).getText().toString());
        inactive.findViewById(R.id.btnSendConfirmationEMail).performClick();
        Run.until(() -> inactive.getString(R.string.email_sent_go_check).equals(ShadowToast.getTextOfLatestToast()), 100);
        // The resent confirmation went to the registered user's address.
        assertEquals("teste@example.org", server.lastConfirmationEmail());

        // The customerinfo count is taken first, so the wait below knows the validate button
        // really queried the server.
        int calls = server.calls("customerinfo");
        inactive.findViewById(R.id.btnValidateUser).performClick();
        Run.until(() -> server.calls("customerinfo") > calls, 100);
        // While the address is still unvalidated, the check opens no activity.
        assertNull(Run.nextActivity(10));

        server.validateEmail("CMT", TestServer.DEVICE);
        inactive.findViewById(R.id.btnValidateUser).performClick();
        // Once the server marks the e-mail as validated, the same button leads to MainActivity.
        assertEquals(MainActivity.class.getName(), Run.nextActivity(100).getComponent().getClassName());
        server.stop();
    }

    @Test
    public void failedAreasCallKeepsTheStoredAreas() throws Exception {
        // One area, Ambiente, is stored before the screen starts.
        Globals.saveSurveys("<data><areas><area><id>1</id><title>Ambiente</title></area></areas></data>");
        InactivoActivity inactive = Robolectric.buildActivity(InactivoActivity.class).setup().get();
        // A failed call that carries only an error string must leave the stored interests
        // untouched, so their count stays 1.
        inactive.CommCall("loadareas", false, "Server Offline");
        assertEquals(1, DataList.getInterests().size());
    }
}
