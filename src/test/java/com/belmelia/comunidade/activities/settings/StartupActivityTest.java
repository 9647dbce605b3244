/*
 * Runs the launcher screen through its start-up decisions against ReplacementServer hierarchies.
 * It covers automatic setup of a single customer, mandatory and optional update dialogs, the
 * splash slides with a linked popup, a user reset to a fresh device id, offline starts from stored
 * data, and where the settings button leads. Outcomes are read from the next started activity, the
 * dialogs Robolectric records, the stored preferences, and the server's registration records.
 */
package com.belmelia.comunidade.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belmelia.comunidade.R;
import com.belmelia.comunidade.Run;
import com.belmelia.comunidade.TestServer;
import com.belmelia.comunidade.activities.MainActivity;
import com.belmelia.comunidade.utils.PreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Locale;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    private final android.content.Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Run.fresh();
    }

    @Test
    public void firstStartConfiguresTheSingleCustomerAndReachesTheMainScreen() throws Exception {
        ReplacementServer server = TestServer.start("hierarchy.json");
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();

        // With hierarchy.json no picker appears. Startup stores CMT, registers the device as
        // active, finishes itself and opens MainActivity.
        Intent next = Run.nextActivity(300);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(startup.isFinishing());
        assertEquals("CMT", PreferencesUtil.getCustomer(app));
        assertTrue(server.registration("CMT", TestServer.DEVICE).active);
        server.stop();
    }

    @Test
    public void updateDialogOffersLaterOnlyAboveTheMinimumVersion() throws Exception {
        ReplacementServer server = TestServer.start("hierarchy-update.json");
        Robolectric.buildActivity(StartupActivity.class).setup();
        Run.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 200);
        AlertDialog mandatory = ShadowAlertDialog.getLatestAlertDialog();
        // A mandatory update hides the negative button and offers only Atualizar, and nothing is
        // started behind the dialog.
        assertEquals(View.GONE, mandatory.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals("Atualizar", mandatory.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertNull(Run.nextActivity(10));

        ShadowAlertDialog.reset();
        Locale.setDefault(Locale.FRENCH); // a language the message lacks: its Portuguese text
        Robolectric.buildActivity(StartupActivity.class).setup();
        Run.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 200);
        assertEquals("Atualizar", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        ShadowAlertDialog.reset();
        // The optional hierarchy makes the update skippable, and its negative button lets the
        // start go on to MainActivity.
        server.setHierarchyFile("hierarchy-optional.json");
        Robolectric.buildActivity(StartupActivity.class).setup();
        Run.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 200);
        AlertDialog optional = ShadowAlertDialog.getLatestAlertDialog();
        optional.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(MainActivity.class.getName(), Run.nextActivity(300).getComponent().getClassName());
        server.stop();
    }

    @Test
    public void touchPausesTheSlideAndOpensItsLink() throws Exception {
        ReplacementServer server = TestServer.start("hierarchy.json");
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        View config = startup.findViewById(R.id.btnConfig);
        Run.until(() -> config.getVisibility() == View.VISIBLE, 200);
        File linked = new File(app.getFilesDir(), "images/promo_feira.jpeg");
        for (int i = 0; i < 100 && !linked.exists(); i++) // its download, in real time
            Thread.sleep(50);
        for (int i = 0; i < 11; i++) // the 5 s splash, then the slide with a link
            Run.step();

        // A touch on the layout shows the current slide's popup with its link text and pauses the
        // sequence, so no activity starts meanwhile.
        startup.findViewById(R.id.startuplayout).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TextView link = popup.getContentView().findViewById(R.id.link);
        assertEquals(View.VISIBLE, link.getVisibility());
        assertEquals("Clique para mais detalhes", link.getText().toString());
        assertNull("paused", Run.nextActivity(20));

        // Tapping the popup text closes the popup, and start-up then continues to MainActivity.
        popup.getContentView().findViewById(R.id.texto).performClick();
        assertFalse(popup.isShowing());
        assertEquals(MainActivity.class.getName(), Run.nextActivity(300).getComponent().getClassName());
        server.stop();
    }

    @Test
    public void userBothInactiveAndInvalidIsResetAndStartsOver() throws Exception {
        ReplacementServer server = TestServer.start("hierarchy.json");
        TestServer.configure(server);
        PreferencesUtil.setCustomerInfoCount(app); // not the first customerinfo: no registration
        Robolectric.buildActivity(StartupActivity.class).setup();

        Intent next = Run.nextActivity(300);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The user was reset, so a new device id replaced TestServer.DEVICE, and that new id is
        // registered and active on the server.
        String newDevice = PreferencesUtil.getDeviceId(app);
        assertNotEquals(TestServer.DEVICE, newDevice);
        assertTrue(server.registration("CMT", newDevice).active);
        server.stop();
    }

    @Test
    public void offlineStartUsesWhatIsStoredAndSurvivesAnEmptyStore() throws Exception {
        // Pointing key_pinghost at a reserved .invalid host makes the start take its offline path.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_pinghost", "host.invalid").commit();
        Robolectric.buildActivity(StartupActivity.class).setup();
        assertNull("nothing stored: nothing to start", Run.nextActivity(10));

        ReplacementServer server = TestServer.start("hierarchy.json");
        Robolectric.buildActivity(StartupActivity.class).setup();
        // The online start stores the customer and its data, which the later offline start relies
        // on.
        assertNotNull(Run.nextActivity(300));
        server.stop();
        // The ping host is set again so that this third start is offline too, and it must now
        // reach MainActivity from what was stored.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_pinghost", "host.invalid").commit();
        Robolectric.buildActivity(StartupActivity.class).setup();
        assertEquals(MainActivity.class.getName(), Run.nextActivity(300).getComponent().getClassName());
    }

    @Test
    public void settingsButtonOpensThePickerUntilACustomerIsStored() throws Exception {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // With no customer stored, the settings button opens the picker.
        startup.findViewById(R.id.btnConfig).performClick();
        assertEquals(HierarchyActivity.class.getName(), Run.nextActivity(1).getComponent().getClassName());

        ReplacementServer server = TestServer.start("hierarchy.json");
        TestServer.configure(server);
        startup.findViewById(R.id.btnConfig).performClick();
        // Once CMT is configured, the same button opens ConfigActivity with pressed set to true
        // and the customer's short name.
        Intent config = Run.nextActivity(1);
        assertEquals(ConfigActivity.class.getName(), config.getComponent().getClassName());
        assertTrue(config.getBooleanExtra("pressed", false));
        assertEquals("CMT", config.getStringExtra("customersigla"));
        server.stop();
    }
}
