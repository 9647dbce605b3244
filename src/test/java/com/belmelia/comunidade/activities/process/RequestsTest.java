/*
 * Exercises the request flows of the process screens against a replacement server that is started
 * and configured again for each test: sending filled forms, consent prompts, the states of the
 * Cartão de Munícipe, the map picker and DataService's sync loop. Tests build activities with
 * Robolectric and wait on conditions while idling the main looper with short real sleeps, so
 * DataComm's threads can answer. The server's stored requests are then inspected. Saved requests
 * are sent by calling DataService's private executeThread once. sendCard and giveConsent seed the
 * server through DataComm before the screens open.
 */
package com.belmelia.comunidade.activities.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belmelia.comunidade.Feedback;
import com.belmelia.comunidade.R;
import com.belmelia.comunidade.Run;
import com.belmelia.comunidade.TestServer;
import com.belmelia.comunidade.connect.DataComm;
import com.belmelia.comunidade.connect.DataList;
import com.belmelia.comunidade.data.DBHelper;
import com.belmelia.comunidade.data.Request;
import com.belmelia.comunidade.service.DataService;
import com.belmelia.comunidade.services.ProcessData;
import com.belmelia.comunidade.services.ServiceData;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.ReplacementServer;
import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test gets its own server from setUp, so server.requests() holds only that test's
     * requests.
     */
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        // Also fetches and stores the customer information, so each test starts as a configured
        // device after a first start.
        server = TestServer.startConfigured();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void filledFormsAreSavedAndSentWithTheServerId() throws Exception {
        // Row 0's right button leads to request type 102, as the first stored request below shows;
        // a consent dialog comes first, and its positive button lets the form start.
        ProcessesActivity list = openList(0);
        tap(list, 0, R.id.btnItemRight);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity form = openStarted(list);
        ((EditText) field(form, "poste")).setText("12");
        ((EditText) field(form, "data")).setText("01-05-2024");
        ((EditText) field(form, "hora")).setText("21:30");
        ((CheckBox) ((ViewGroup) field(form, "problema")).getChildAt(0)).setChecked(true);
        ((CheckBox) ((ViewGroup) field(form, "problema")).getChildAt(2)).setChecked(true);
        // With poste, data, hora and two problema checkboxes filled, sending finishes the form and
        // starts DataService.
        form.findViewById(R.id.btnSend).performClick();
        assertTrue(form.isFinishing());
        assertEquals(DataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Row 0's left button opens the form of type 101, with no dialog answered first.
        tap(list, 0, R.id.btnItemLeft);
        form = openStarted(list);
        ((EditText) field(form, "descricao")).setText("Buraco grande");
        ((ViewGroup) field(form, "foto")).getChildAt(0).performClick();
        // The photo field's first child starts a picker for result. Its result is faked with a
        // three-byte file in the cache dir, and those same bytes are what the server returns later
        // for the upload.
        File photo = new File(app.getCacheDir(), "foto.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // Hands the picker's own intent back with RESULT_OK and the file's Uri, as a picker would
        // answer.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        form.findViewById(R.id.btnSend).performClick();
        // Without urgencia the send is refused with a toast and the form stays open; choosing its
        // third option then lets it finish.
        assertEquals("O campo Urgência é obrigatório.", ShadowToast.getTextOfLatestToast());
        ((RadioButton) ((ViewGroup) field(form, "urgencia")).getChildAt(2)).setChecked(true);
        form.findViewById(R.id.btnSend).performClick();
        assertTrue(form.isFinishing());

        // Both forms were only saved on the device until now; one pass of DataService sends them,
        // and the server stores 102 first, then 101.
        sendSaved();
        // Choice values come out 1-based: checkbox children 0 and 2 of problema give [1, 3], and
        // urgencia's child 2 gives [3] below; the text fields keep the typed text.
        assertEquals("102 poste=[12] data=[01-05-2024] hora=[21:30] problema=[1, 3]", describe(server.requests().get(0)));
        Store.Request hole = server.requests().get(1);
        // The foto value is an id starting with req, not the file itself, so getFile fetches the
        // upload by that id.
        assertTrue(describe(hole).matches("101 descricao=\\[Buraco grande\\] foto=\\[req\\w+\\] urgencia=\\[3\\]"));
        Feedback image = new Feedback();
        DataComm.getFile(image, hole.fields.get(1).values.get(0));
        assertTrue(((String) image.await().data).endsWith("<data>AQID</data>"));
        // The local record is found under the rid the server assigned, and getRequests(true) must
        // be empty after the pass.
        assertNotNull(DBHelper.get().getRequest(String.valueOf(hole.rid)));
        assertTrue(DBHelper.get().getRequests(true).isEmpty());
    }

    @Test
    public void declinedConsentOrUnknownDeviceStaysOnTheList() throws Exception {
        ProcessesActivity list = openList(0);
        tap(list, 0, R.id.btnItemRight);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Declining stores N on the server for this customer, device and type 102.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> "N".equals(server.consent(TestServer.CUSTOMER, TestServer.DEVICE, "102")));
        // The real sleep and a further idle let any late answer to the consent call reach the main
        // thread, so a form start after it would still be caught.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(list).getNextStartedActivity());

        // With an empty device id, the left button (type 101) only shows the no-device-id toast.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_deviceid", "").commit();
        tap(list, 0, R.id.btnItemLeft);
        waitFor(() -> app.getString(R.string.cartao_erro_no_deviceid).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void pendingCardShowsItsNotice() throws Exception {
        // Consent for type 201 is stored first, so tapping the card goes straight to its state.
        giveConsent("201");
        // A local type 201 request, saved and never sent, is what makes the card pending here.
        Request pending = new Request();
        pending.setType("201");
        pending.setTitle("Cartão de Munícipe");
        pending.save(false);
        // The card's list is picked in the drawer of the open requests' list, which gets it anew
        ActivityController<ProcessesActivity> open = Robolectric.buildActivity(ProcessesActivity.class,
                new Intent(app, ProcessesActivity.class).putExtra("servicedata", DataList.getServices().get(0))).setup();
        ProcessesActivity list = open.get();
        ListView rows = list.findViewById(R.id.list);
        waitFor(() -> rows.getAdapter() != null);
        // The current adapter is kept so the wait below can tell when the list has been replaced.
        Object requests = rows.getAdapter();
        ((ListView) list.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
        // Drawer row 1 starts ProcessesActivity again; giving that intent to the open activity
        // through newIntent loads the card's list into it and swaps the adapter.
        open.newIntent(shadowOf(list).getNextStartedActivity());
        waitFor(() -> rows.getAdapter() != requests);
        // Tapping a pending card shows a notice dialog instead of starting a form.
        tap(list, 0, R.id.btnItemLeft);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cartão de Munícipe em estado de processamento.", shadowOf(notice).getMessage().toString());

        // A notification about the card without a pdf shows the same notice
        Robolectric.buildActivity(ProcessesActivity.class, new Intent(list.getIntent())
                .putExtra("fromNotify", true).putExtra("requesttypeid", "201")).setup();
        // A second activity built from the notification's extras shows the notice again; the new
        // dialog is told apart from the first by its instance.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != notice);
        assertEquals("Cartão de Munícipe em estado de processamento.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void cardPdfOpensEditsWithItsPortraitAndANonPdfReplyShowsTheError() throws Exception {
        // sendCard posts a type 201 request straight through DataComm. State 3 with a message is
        // what makes the card row open CardActivity with a pdf.
        sendCard();
        server.setRequestState(server.requests().get(0).rid, "3", "Cartão emitido.");
        giveConsent("201");
        // Service 1 is the card's list.
        ProcessesActivity list = openList(1);
        tap(list, 0, R.id.btnItemLeft);
        Activity card = openStarted(list);
        PDFView pdf = card.findViewById(R.id.pdfViewer);
        // The pdf is loaded from the server's reply off the main thread, so the test waits for a
        // loaded file.
        waitFor(() -> pdf.getLoadedFile() != null);
        assertEquals(View.VISIBLE, pdf.getVisibility());
        card.findViewById(R.id.btnEdit).performClick();
        // The form opens once the portrait is downloaded
        Run.until(() -> shadowOf(card).peekNextStartedActivity() != null, 100);
        // The edit intent carries editing=true and opens ProcessActivity filled with the sent
        // values.
        Intent edit = shadowOf(card).getNextStartedActivity();
        assertEquals(ProcessActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.getBooleanExtra("editing", false));
        Activity form = Robolectric.buildActivity(ProcessActivity.class, edit).setup().get();
        ((EditText) field(form, "nif")).setText("234567890");
        // Only nif is changed. After the send pass, the second stored request repeats the name and
        // birth date, has the new nif and has a new upload id for the downloaded portrait.
        form.findViewById(R.id.btnSend).performClick();
        sendSaved();
        Store.Request edited = server.requests().get(1);
        assertTrue(describe(edited).matches("201 nome=\\[Ana Silva\\] datan=\\[01-05-1990\\] nif=\\[234567890\\] foto=\\[req\\w+\\]"));
        Feedback portrait = new Feedback();
        // fields.get(3) is foto; its content must be the same three bytes sent with the first
        // card.
        DataComm.getFile(portrait, edited.fields.get(3).values.get(0));
        assertTrue(((String) portrait.await().data).endsWith("<data>AQID</data>"));

        Activity notPdf = Robolectric.buildActivity(CardActivity.class,
                new Intent(card.getIntent()).putExtra("pdfid", "icon_cartao")).setup().get();
        waitFor(notPdf::isFinishing);
        assertEquals(app.getString(R.string.error_found_call_entity), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedCardOpensItsFormOnceThePortraitIsDownloaded() throws Exception {
        sendCard();
        // State 4 with a reason: tapping the card shows a dialog, and its neutral button leads to
        // the form.
        server.setRequestState(server.requests().get(0).rid, "4", "Foto ilegível.");
        giveConsent("201");
        ProcessesActivity list = openList(1);
        tap(list, 0, R.id.btnItemLeft);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Up to 100 steps of 500 ms simulated time, with real sleeps, for the portrait download
        // before the form is started.
        Run.until(() -> shadowOf(list).peekNextStartedActivity() != null, 100);
        ProcessData refused = (ProcessData) shadowOf(list).getNextStartedActivity().getSerializableExtra("processdata");
        // The foto value in the ProcessData is a local path, and the downloaded portrait must
        // exist there as a file.
        assertTrue(new File(refused.getFields().get(3).getValues().get(0)).isFile());
    }

    @Test
    public void mapPickerFollowsTheDeviceAndReturnsTheTappedPoint() throws Exception {
        // Fine location and an enabled GPS provider let the picker follow the simulated fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Row 1's left button of service 0 opens a form with a map button, whose result intent
        // starts ProcessMapActivity.
        Activity form = openStarted(tap(openList(0), 1, R.id.btnItemLeft));
        form.findViewById(R.id.btnMap).performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        Activity map = Robolectric.buildActivity(ProcessMapActivity.class, pick).setup().get();
        // The submit button shows once the picker is ready; getMapAsync then captures the
        // GoogleMap so its markers can be inspected.
        waitFor(() -> map.findViewById(R.id.submit_button).getVisibility() == View.VISIBLE);
        GoogleMap[] google = new GoogleMap[1];
        ((MapView) map.findViewById(R.id.mapView)).getMapAsync(ready -> google[0] = ready);
        ShadowLooper.idleMainLooper();

        shadowOf(manager).simulateLocation(fix(38.7, -9.1));
        ShadowLooper.idleMainLooper();
        // The first fix puts the marker on the device's position.
        assertEquals(new LatLng(38.7, -9.1), google[0].getMarkers().get(0).getPosition());
        // After a tap, a later fix at 38.8, -9.2 must not replace the chosen point: the result
        // returned is the tapped 38.75, -9.15.
        google[0].performMapClick(new LatLng(38.75, -9.15));
        shadowOf(manager).simulateLocation(fix(38.8, -9.2));
        ShadowLooper.idleMainLooper();
        map.findViewById(R.id.submit_button).performClick();

        // The map's result code and intent are passed to the form by hand, as the system would
        // when the picker finishes.
        shadowOf(form).receiveResult(pick, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        // Example: the tapped 38.75, -9.15 is shown with six decimals, latitude first, then a
        // comma and a space.
        assertEquals("38.750000, -9.150000", ((TextView) form.findViewById(R.id.txtLocation)).getText().toString());
    }

    @Test
    public void serviceRunsOneSyncLoopUntilDestroyed() throws Exception {
        // Two start commands on one created service must still leave a single loop thread.
        ServiceController<DataService> service = Robolectric.buildService(DataService.class).create()
                .startCommand(0, 1).startCommand(0, 2);
        waitFor(() -> !syncLoops().isEmpty());
        // The extra 200 ms gives a second loop time to appear before the threads are counted.
        Thread.sleep(200);
        List<Thread> loops = syncLoops();
        assertEquals(1, loops.size());

        service.destroy();
        loops.get(0).interrupt(); // ends the 30 s wait at once
        loops.get(0).join(5000);
        // The thread must be gone within 5 s of destroy plus the interrupt.
        assertFalse(loops.get(0).isAlive());
    }

    /** The threads running DataService's loop. */
    private static List<Thread> syncLoops() {
        List<Thread> loops = new ArrayList<>();
        // A thread counts if any frame on its stack belongs to a nested class of DataService (name
        // with $); each thread is listed once.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement frame : thread.getValue())
                if (frame.getClassName().startsWith(DataService.class.getName() + "$") && !loops.contains(thread.getKey()))
                    loops.add(thread.getKey());
        return loops;
    }

    private ProcessesActivity openList(int service) throws Exception {
        // The index is into DataList's services of the stored customer; the list is ready once its
        // ListView has an adapter.
        ServiceData data = DataList.getServices().get(service);
        ProcessesActivity list = Robolectric.buildActivity(ProcessesActivity.class,
                new Intent(app, ProcessesActivity.class).putExtra("servicedata", data)).setup().get();
        waitFor(() -> ((ListView) list.findViewById(R.id.list)).getAdapter() != null);
        return list;
    }

    private ProcessesActivity tap(ProcessesActivity list, int row, int button) {
        ListView view = list.findViewById(R.id.list);
        // Asks the adapter for a fresh row view (no view to reuse) and clicks the button in it, so
        // the row need not be laid out on screen.
        view.getAdapter().getView(row, null, view).findViewById(button).performClick();
        return list;
    }

    private void sendCard() {
        // Sends a type 201 card through DataComm: name Ana Silva, birth date, nif 123456789, and a
        // foto given inline as file0 with the bytes checked later.
        DataComm.sendOcorrencia(app, "0", "201", "", "Cartão de Munícipe", null, "<data>"
                + "<field><id>21</id><tag>nome</tag><values><value>Ana Silva</value></values></field>"
                + "<field><id>22</id><tag>datan</tag><values><value>01-05-1990</value></values></field>"
                + "<field><id>23</id><tag>nif</tag><values><value>123456789</value></values></field>"
                + "<field><id>24</id><tag>foto</tag><values><value><file0>AQID</file0></value></values></field>"
                + "</data>", 0, 0, "2");
    }

    private static void giveConsent(String requestType) throws InterruptedException {
        Feedback consent = new Feedback();
        // Stores S for this customer and request type on the server and waits for the answer.
        DataComm.setRequestTypeAuthorization(consent, TestServer.CUSTOMER, requestType, "S");
        consent.await();
    }

    /** One pass of DataService's loop, without its 30 s wait. */
    private static void sendSaved() throws Exception {
        // executeThread is private; reflection calls it on the test's thread from a newly created
        // service, so the pass has run when sendSaved returns.
        Method pass = DataService.class.getDeclaredMethod("executeThread");
        pass.setAccessible(true);
        pass.invoke(Robolectric.buildService(DataService.class).create().get());
    }

    private static String describe(Store.Request request) {
        // Example: type 102 with poste 12 gives "102 poste=[12]"; values print with their
        // toString, which gives the bracketed lists matched above.
        StringBuilder text = new StringBuilder(request.typeId);
        for (Store.Field field : request.fields)
            text.append(' ').append(field.tag).append('=').append(field.values);
        return text.toString();
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamps the fix with the current time.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The activity the given one started, created and shown. */
    private Activity openStarted(Activity from) throws Exception {
        // Peeks first so the wait does not take the intent; only then is it taken and its activity
        // built and set up.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(classOf(next), next).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) throws ClassNotFoundException {
        // Unchecked cast of the component's class; Class.forName throws if that class is not on
        // the test classpath.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static View field(Activity form, String tag) {
        // Looks a form field up by its tag inside the fields container; findViewWithTag gives null
        // if no view has that tag.
        return form.findViewById(R.id.fields).findViewWithTag(tag);
    }

    /**
     * Unlike Run.until, this runs what is due on the main looper without moving simulated time,
     * then checks the condition, and waits in 50 ms real sleeps for up to 20 s before the assert
     * fails.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
