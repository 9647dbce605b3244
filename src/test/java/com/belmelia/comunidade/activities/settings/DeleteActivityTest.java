/*
 * Checks the account-deletion screen against a ReplacementServer, starting from a device that is
 * already registered for CMT. The form's last child, its submit button, is pressed once without
 * confirmation and once with it. Only the confirmed submit removes the server registration and
 * empties the stored customer. After the resulting dialog is accepted, the app leads back to
 * StartupActivity.
 */
package com.belmelia.comunidade.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;

import com.belmelia.comunidade.Feedback;
import com.belmelia.comunidade.R;
import com.belmelia.comunidade.Run;
import com.belmelia.comunidade.TestServer;
import com.belmelia.comunidade.connect.DataComm;
import com.belmelia.comunidade.services.ServiceData;
import com.belmelia.comunidade.utils.PreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class DeleteActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Run.fresh();
    }

    @Test
    public void confirmedDeleteForgetsTheDeviceWipesTheSettingsAndStartsOver() throws Exception {
        ReplacementServer server = TestServer.start("hierarchy.json");
        TestServer.configure(server);
        DataComm.getCustomerInfo(app, new Feedback(), "CMT", "s"); // registers the device
        // Registration completes asynchronously, so the form is built only after the server holds
        // it. Otherwise the later assertNull could pass without any delete happening.
        Run.until(() -> server.registration("CMT", TestServer.DEVICE) != null, 100);
        DeleteActivity delete = Robolectric.buildActivity(DeleteActivity.class,
                new Intent(app, DeleteActivity.class).putExtra("servicedata", (ServiceData) null)).setup().get();
        // The submit button is reached as the layout's last child, so any view added after it
        // would change what the index below hits.
        ViewGroup form = delete.findViewById(R.id.layout);

        form.getChildAt(form.getChildCount() - 1).performClick(); // submit, not confirmed
        assertEquals("É preciso confirmação antes de submeter.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The unconfirmed attempt only shows its message; the registration is still on the server.
        assertNotNull(server.registration("CMT", TestServer.DEVICE));

        // Clearing the recorded dialog makes the wait below see only the dialog the confirmed
        // submit shows.
        ShadowAlertDialog.reset();
        delete.findViewById(R.id.PositiveBtn).performClick();
        form.getChildAt(form.getChildCount() - 1).performClick();
        Run.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 100);
        // By the time that dialog appears, the server has dropped the registration and the stored
        // customer is an empty string.
        assertNull(server.registration("CMT", TestServer.DEVICE));
        assertEquals("", PreferencesUtil.getCustomer(app));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(StartupActivity.class.getName(), Run.nextActivity(1).getComponent().getClassName());
        server.stop();
    }
}
