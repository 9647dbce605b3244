/*
 * Robolectric tests drive the residence-information flow against a replacement server: the menu
 * entry opens the form, sending it opens the SMS validation screen, and validating opens the
 * detail list. Each screen is built from the intent the previous one started. Helpers set text
 * fields directly, click buttons found by their label, and poll the main looper until an
 * asynchronous result appears, because replies arrive from a callback thread. The server and the
 * default time zone are shared state that stop() resets after each test. openForm has to run
 * first, since it starts the server and picks the service that the menu intents are built from.
 */
package com.belmelia.comunidade.activities.programatico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belmelia.comunidade.Feedback;
import com.belmelia.comunidade.R;
import com.belmelia.comunidade.TestServer;
import com.belmelia.comunidade.connect.DataComm;
import com.belmelia.comunidade.connect.DataList;
import com.belmelia.comunidade.data.GeoJson.ServappRequest;
import com.belmelia.comunidade.services.ServiceData;
import com.belmelia.comunidade.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Supplier;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class InfoResidenciaTest {
    /**
     * Set by openForm. A test that stops the server itself sets this to null, and stop() allows
     * for that.
     */
    private ReplacementServer server;
    /**
     * The menu service of type "inforesidencia" that openForm found, reused later to ask the menu
     * for its next screen.
     */
    private ServiceData service;

    /**
     * Captured when the test instance is built, so a test that changes the default zone cannot
     * leak it into later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void stop() {
        // The first test stops the server and nulls it midway, so this guard keeps it from being
        // stopped twice.
        if (server != null) server.stop();
        TimeZone.setDefault(zone);
    }

    @Test
    public void registerValidateAndShowTheInformation() throws Exception {
        Activity validar = register("12345678");
        // Types the code the server last sent by SMS, so this validation succeeds.
        text(validar, R.id.edtCode, server.lastSmsCode());
        Activity detail = next(click(validar, "Validar"), InfoResidenciaDetailActivity.class);
        // After validation the server links the test device to the registered BI.
        assertEquals("12345678", server.residenceOf(TestServer.DEVICE));
        List<String> rows = rows(detail);
        // The whole row list is the failure message, so a mismatch shows everything that was
        // rendered.
        assertTrue(rows.toString(), rows.contains("Nome:|Maria da Conceição Teste"));
        assertTrue(rows.contains("Data de nascimento:|17-05-1980"));
        // This row's second child is not a TextView, so rows() gives it an empty value after the
        // bar.
        assertTrue(rows.contains("Assinatura digitalizada|"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.txtDate).getVisibility());

        // From now on the menu opens the detail, which offline shows the stored reply.
        server.stop();
        server = null;
        // Sets the ping host to a name under the reserved .invalid domain, which never resolves.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_pinghost", "host.invalid").commit();
        // With the residence now registered, the same menu entry resolves to the detail screen
        // instead of the form.
        Intent again = Utils.getNext(Robolectric.setupActivity(Activity.class), 0, service);
        assertEquals(InfoResidenciaDetailActivity.class.getName(), again.getComponent().getClassName());
        Activity offline = Robolectric.buildActivity(InfoResidenciaDetailActivity.class, again).setup().get();
        // The address row is still rendered with no server running.
        assertTrue(rows(offline).contains("Morada:|Rua das Flores, 12, 1000-001 Vila Teste"));
    }

    @Test
    public void wrongCodeCountsDownAndTheThirdReturnsToTheForm() throws Exception {
        Activity validar = register("12345678");
        // "1" stands in as a wrong answer, so each press of Validar counts as a failed attempt.
        text(validar, R.id.edtCode, "1");
        assertTrue(dialogAfter(validar, "Validar").contains("Tem mais 2 tentativas"));
        assertTrue(dialogAfter(validar, "Validar").contains("Tem mais 1 tentativas"));
        // The third failure replaces the countdown with the exceeded message, and its positive
        // button leads back to the form.
        assertTrue(dialogAfter(validar, "Validar").startsWith("Excedeu o número de tentativas"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The form opens again with what was sent.
        Activity form = next(validar, InfoResidenciaFidelizarActivity.class);
        assertEquals("12345678", ((TextView) form.findViewById(R.id.edtBI)).getText().toString());
        assertEquals("17-05-1980", ((TextView) form.findViewById(R.id.edtData)).getText().toString());
    }

    @Test
    public void incompleteFormAndUnknownIdentityShowTheirDialogs() throws Exception {
        // West of Greenwich the picked day must still show as picked.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        Activity form = openForm();
        text(form, R.id.edtBI, "12345678");
        // Only the BI is filled in and the group and date are missing, so the incomplete-fields
        // dialog appears.
        assertTrue(dialogAfter(form, "Enviar").startsWith("Existem campos"));
        text(form, R.id.edtBI, "");
        text(form, R.id.edtGrupo, "1204");
        // The month is zero-based as in DatePicker, so 4 is May and the field reads 17-05-1980.
        pickDate(form, 1980, 4, 17);
        assertEquals("17-05-1980", ((TextView) form.findViewById(R.id.edtData)).getText().toString());
        // With the BI cleared and a group and a date given, the form still counts as incomplete.
        assertTrue(dialogAfter(form, "Enviar").startsWith("Existem campos"));
        // Neither incomplete attempt reached the server's "fidelizar" call.
        assertEquals(0, server.calls("fidelizar"));

        // No token: the dialog lists what was sent.
        text(form, R.id.edtGrupo, "");
        text(form, R.id.edtBI, "99999999");
        click(form, "Enviar");
        // Waits for a dialog that contains the txtGrupo view, which tells this error dialog apart
        // from the alerts shown earlier.
        Dialog erro = waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txtGrupo) != null
                ? ShadowDialog.getLatestDialog() : null);
        assertEquals("Bilhete de Identidade: 99999999", ((TextView) erro.findViewById(R.id.txtBI)).getText().toString());
        // The empty group line is hidden rather than shown blank.
        assertEquals(View.GONE, erro.findViewById(R.id.txtGrupo).getVisibility());
        assertEquals("Data de Nascimento: 17-05-1980", ((TextView) erro.findViewById(R.id.txtData)).getText().toString());
    }

    /** The form reached from the customer's menu entry, with the settings a configured device has. */
    private Activity openForm() throws Exception {
        // Kept in the field so that stop() can end it.
        server = TestServer.startConfigured();
        Context context = RuntimeEnvironment.getApplication();
        Feedback hierarchy = new Feedback();
        // Fetches the hierarchy through DataComm and blocks on the Feedback. The raw reply data is
        // stored as the key_hierarchyJson preference before DataList.getServices is read below.
        DataComm.getHierarchy(hierarchy, new ServappRequest(TestServer.DEVICE, "Linux", "test",
                "com.belmelia.comunidade", 146, null));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("key_hierarchyJson", (String) hierarchy.await().data).commit();
        // If several services share this type, the last one wins. If none does, service stays
        // null.
        for (ServiceData s : DataList.getServices())
            if ("inforesidencia".equals(s.getType())) service = s;
        // getNext receives a bare host activity and index 0. For a device with no residence
        // registered, it must pick the form.
        Intent intent = Utils.getNext(Robolectric.setupActivity(Activity.class), 0, service);
        assertEquals(InfoResidenciaFidelizarActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(InfoResidenciaFidelizarActivity.class, intent).setup().get();
    }

    /** Sends the form with that BI and 17-05-1980 and opens the validation screen it starts. */
    private Activity register(String bi) throws Exception {
        Activity form = openForm();
        text(form, R.id.edtBI, bi);
        pickDate(form, 1980, 4, 17);
        // Sending is answered asynchronously, so next() polls until the validation activity is
        // started.
        return next(click(form, "Enviar"), InfoResidenciaValidarActivity.class);
    }

    /**
     * Opens the picker by clicking the date field, sets a zero-based month and confirms. Idling
     * the looper afterwards lets the field show the chosen date.
     */
    private static void pickDate(Activity form, int year, int month, int day) {
        form.findViewById(R.id.edtData).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void text(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    /** Clicks the button showing that text. */
    private static Activity click(Activity activity, String label) {
        // Walks the whole decor-view tree so that buttons inside nested layouts are found, then
        // clicks the first Button whose text equals the label. It returns the activity so the call
        // can be chained into next().
        List<View> all = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), all);
        for (View v : all)
            if (v instanceof Button && label.contentEquals(((Button) v).getText())) {
                v.performClick();
                return activity;
            }
        throw new AssertionError("no button " + label);
    }

    /**
     * Adds views depth-first, each parent before its children.
     */
    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The message of the new dialog that clicking the button brings up. */
    private static String dialogAfter(Activity activity, String label) throws Exception {
        // Remembers the current latest dialog so that only a newer one counts. If the click shows
        // no new dialog, waitFor times out.
        Dialog before = ShadowDialog.getLatestDialog();
        click(activity, label);
        AlertDialog shown = waitFor(() -> ShadowDialog.getLatestDialog() != before
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        String message = shadowOf(shown).getMessage().toString();
        // Dismissed so that no dialog is left open when the next click is compared against this
        // one.
        shown.dismiss();
        return message;
    }

    /** Starts the activity the given one started (from its callback thread) and checks its class. */
    private static Activity next(Activity from, Class<? extends Activity> expected) throws Exception {
        // getNextStartedActivity hands over each started intent once, so the loop polls until one
        // appears.
        Intent intent = waitFor(() -> shadowOf(from).getNextStartedActivity());
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** "label|value" of each row of the residence list, once it is shown. */
    private static List<String> rows(Activity detail) throws Exception {
        RecyclerView list = waitFor(() -> {
            RecyclerView r = detail.findViewById(R.id.info_residencia_recycler_view);
            return r.getVisibility() == View.VISIBLE ? r : null;
        });
        // An explicit measure and layout at 1080 by 4000 pixels makes the RecyclerView create its
        // row views. Only rows that fit within that height are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            // A row whose second child is missing or is not a TextView gets an empty value, as the
            // signature row does.
            TextView value = row.getChildAt(1) instanceof TextView ? (TextView) row.getChildAt(1) : null;
            rows.add(((TextView) row.getChildAt(0)).getText() + "|" + (value == null ? "" : value.getText()));
        }
        return rows;
    }

    /**
     * Tries up to 200 times, 50 ms apart, which is about ten seconds plus idling. Idling the main
     * looper on each pass runs posted callbacks, and a null result means not ready yet.
     */
    private static <T> T waitFor(Supplier<T> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            T value = condition.get();
            if (value != null) return value;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
