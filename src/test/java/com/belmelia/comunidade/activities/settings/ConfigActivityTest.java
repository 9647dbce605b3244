/*
 * Exercises the configuration form under Robolectric, mostly against a ReplacementServer that
 * TestServer starts from a hierarchy JSON file. Each test opens the form through open(), which
 * builds the activity with the same customer extras the settings button sends. When a server is
 * given, open() also waits for the loading view to disappear. When it is not, the test feeds
 * configuration XML straight into CommCall. The tests cover mandatory-name validation and date
 * picking, a customer switch racing a failed save, the per-customer privacy dialog, the
 * mandatory-field legend, and the hidden tap gestures.
 */
package com.belmelia.comunidade.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.belmelia.comunidade.R;
import com.belmelia.comunidade.Run;
import com.belmelia.comunidade.TestServer;
import com.belmelia.comunidade.activities.MainActivity;
import com.belmelia.comunidade.fileexplorer.FileExplorerActivity;
import com.belmelia.comunidade.utils.PreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Run.fresh();
    }

    /**
     * The form of a customer, as the startup's settings button opens it.
     */
    private ConfigActivity open(ReplacementServer server) throws InterruptedException {
        // With no server the domain is an empty string. Tests that pass null then drive the form's
        // configuration themselves through CommCall.
        Intent intent = new Intent(app, ConfigActivity.class)
                .putExtra("servername", "Comunidade Teste").putExtra("customername", "Comunidade Teste")
                .putExtra("customersigla", "CMT").putExtra("domainname", server == null ? "" : server.baseUrl() + "customer");
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, intent).setup().get();
        // Only a server-backed form has a configuration load to wait for. The form is returned
        // once loadingConfig is GONE, so callers see the fields the customer's rules set up.
        if (server != null)
            Run.until(() -> config.findViewById(R.id.loadingConfig).getVisibility() == View.GONE, 100);
        return config;
    }

    @Test
    public void registrationNamesAnEmptyMandatoryFieldThenSavesAndOpensTheMainScreen() throws Exception {
        ReplacementServer server = TestServer.start("hierarchy.json");
        ConfigActivity config = open(server);
        // These labels reflect the configuration served from hierarchy.json. The asterisk in
        // "Nome*" is how the form marks a mandatory field.
        assertEquals("Nome*", ((TextView) config.findViewById(R.id.lblNome)).getText().toString());
        assertEquals("Número de munícipe", ((TextView) config.findViewById(R.id.lblNumSocio)).getText().toString());
        assertEquals(View.GONE, config.findViewById(R.id.dfNumMilitante).getVisibility());
        ((CheckBox) config.findViewById(R.id.cbAssentimento)).setChecked(true);
        ((CheckBox) config.findViewById(R.id.cbNotificacao)).setChecked(true);

        // Both consent boxes are ticked but the name is empty, so the save is refused with the
        // name_mandatory toast rather than reaching the server.
        config.findViewById(R.id.submit_button).performClick();
        Run.step();
        assertEquals(config.getString(R.string.name_mandatory), ShadowToast.getTextOfLatestToast());

        ((EditText) config.findViewById(R.id.dfNome)).setText("Ana Silva");
        // Clicking the birth-date field opens a DatePickerDialog, which the test drives directly
        // and confirms with its positive button.
        config.findViewById(R.id.dfDatan).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so (1990, 2, 5) is 5 March 1990.
        picker.updateDate(1990, 2, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        Run.step();
        // The chosen date is shown day first, as dd-MM-yyyy, so 5 March 1990 reads 05-03-1990.
        assertEquals("05-03-1990", ((TextView) config.findViewById(R.id.dfDatan)).getText().toString());
        config.findViewById(R.id.submit_button).performClick();

        // A valid save ends in MainActivity, stores the name under key_nome in the default shared
        // preferences, and leaves a server registration for CMT and this device.
        assertEquals(MainActivity.class.getName(), Run.nextActivity(100).getComponent().getClassName());
        assertEquals("Ana Silva", PreferenceManager.getDefaultSharedPreferences(app).getString("key_nome", ""));
        assertNotNull(server.registration("CMT", TestServer.DEVICE));
        server.stop();
    }

    @Test
    public void customerChangedBeforeAFailedSaveReturnsIsNotSavedWithTheOldRules() throws Exception {
        ReplacementServer server = TestServer.start("hierarchy.json");
        ConfigActivity config = open(server);
        ((EditText) config.findViewById(R.id.dfNome)).setText("Ana Silva");
        ((CheckBox) config.findViewById(R.id.cbAssentimento)).setChecked(true);
        ((CheckBox) config.findViewById(R.id.cbNotificacao)).setChecked(true);
        server.stop(); // no server from here: the save and the new customer's form fail
        config.findViewById(R.id.submit_button).performClick();
        config.findViewById(R.id.changeHierarchy).performClick(); // before the save's answer
        // receiveResult hands the picker's answer back as a RESULT_OK result, switching the form
        // to VNT at the already stopped server.
        shadowOf(config).receiveResult(shadowOf(config).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("servername", "Vila Nova de Teste").putExtra("customername", "Vila Nova de Teste")
                .putExtra("customersigla", "VNT").putExtra("domainname", server.baseUrl() + "customer"));
        // The condition holds once the form is visible again and the new customer's configuration
        // call has failed with error_found_call_entity.
        Run.until(() -> config.findViewById(R.id.lnrConfig).getVisibility() == View.VISIBLE
                && ShadowToast.showedToast(config.getString(R.string.error_found_call_entity)), 100);

        // The next submit must not fall back on CMT's rules while VNT's were never loaded, so it
        // is refused with no_entity_found.
        config.findViewById(R.id.submit_button).performClick();
        Run.step();
        assertEquals(config.getString(R.string.no_entity_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void policyLinkShowsTheCustomersConsent() throws Exception {
        ReplacementServer server = TestServer.start("hierarchy.json");
        TestServer.configure(server);
        ConfigActivity config = open(server);
        config.findViewById(R.id.txtLinkPriv).performClick();
        // The privacy link opens an AlertDialog titled with the current customer's consent, here
        // CMT's.
        Run.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 100);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Política de privacidade", shadowOf(first).getTitle().toString());

        // After another customer is picked, the link shows that customer's consent
        config.findViewById(R.id.changeHierarchy).performClick();
        shadowOf(config).receiveResult(shadowOf(config).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("servername", "Vila Nova de Teste").putExtra("customername", "Vila Nova de Teste")
                .putExtra("customersigla", "VNT").putExtra("domainname", server.baseUrl() + "customer"));
        config.findViewById(R.id.txtLinkPriv).performClick();
        // The wait is for a dialog other than the first one, because the earlier dialog stays the
        // latest until the new customer's consent is shown.
        Run.until(() -> ShadowAlertDialog.getLatestAlertDialog() != first, 100);
        assertEquals("Proteção de dados", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        server.stop();
    }

    @Test
    public void legendShowsOnlyWhenAFieldIsMandatory() throws Exception {
        ConfigActivity config = open(null);
        // The configinfo reply is delivered as a successful call. With usesdatan alone the birth
        // date is shown but not mandatory, so no legend appears.
        config.CommCall("configinfo", true, "<data><customer><usesdatan>s</usesdatan></customer></data>");
        Run.step();
        assertEquals(View.GONE, config.findViewById(R.id.txtLegenda).getVisibility());

        // Adding mandatorydatan makes the field mandatory, and only then is the legend shown.
        config.CommCall("configinfo", true, "<data><customer><usesdatan>s</usesdatan><mandatorydatan>s</mandatorydatan></customer></data>");
        Run.step();
        assertEquals(View.VISIBLE, config.findViewById(R.id.txtLegenda).getVisibility());
    }

    @Test
    public void hiddenTapsOpenTheFileExplorerAndToggleTestMode() throws Exception {
        ConfigActivity config = open(null);
        View version = config.findViewById(R.id.txtVersao);
        // The test expects these six taps on the version label to make the explorer button usable
        // before it is clicked.
        for (int i = 0; i < 6; i++)
            version.performClick();
        config.findViewById(R.id.btnShowExplorer).performClick();
        Intent explorer = Run.nextActivity(1);
        assertEquals(FileExplorerActivity.class.getName(), explorer.getComponent().getClassName());
        // Building the explorer from the captured intent checks that the intent can actually start
        // it.
        Robolectric.buildActivity(FileExplorerActivity.class, explorer).setup();

        View consent = config.findViewById(R.id.cbAssentimento);
        // Ten taps on the consent box switch test mode on. That stores the test identifier and
        // restarts at StartupActivity.
        for (int i = 0; i < 10; i++)
            consent.performClick();
        assertTrue(PreferencesUtil.getTestIdentifier(app));
        assertEquals(StartupActivity.class.getName(), Run.nextActivity(1).getComponent().getClassName());
    }
}
