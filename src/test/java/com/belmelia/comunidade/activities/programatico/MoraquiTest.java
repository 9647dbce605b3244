/*
 * Robolectric tests cover capturing a location code, naming it, listing it and deleting it, with
 * uploads going to a replacement server and rows kept in the local database. setUp starts the
 * configured server and enables the GPS provider on a shadowed location manager. Each test grants
 * a location permission, builds the capture screen from the menu intent, feeds simulated fixes and
 * advances the main looper's clock past the sampling window. Queued web-service calls are checked
 * through DBHelper and replayed with SyncHistoryUtils, and the polling waitFor lets background
 * work finish. Fixes reach the activity only after setup has built it, which is why start()
 * creates the activity before sending the first fix.
 */
package com.belmelia.comunidade.activities.programatico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belmelia.comunidade.R;
import com.belmelia.comunidade.TestServer;
import com.belmelia.comunidade.connect.DataList;
import com.belmelia.comunidade.data.DBHelper;
import com.belmelia.comunidade.services.ServiceData;
import com.belmelia.comunidade.utils.SyncHistoryUtils;
import com.belmelia.comunidade.utils.Utils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.ReplacementServer;
import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class MoraquiTest {
    /**
     * Coordinates inside the territory, where a capture yields a code. The outside test uses
     * another point, which yields the exclusion message instead.
     */
    private static final double LAT = -8.8368, LON = 13.2343;

    private final Context context = RuntimeEnvironment.getApplication();
    private ReplacementServer server;
    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        server = TestServer.startConfigured();
        // Shadow of the application's location manager. fix() pushes locations through it, and the
        // tests read its list of update listeners.
        locations = shadowOf(context.getSystemService(LocationManager.class));
        // Enabled so that the capture screen finds a GPS provider to request updates from.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void captureInsideTheTerritoryIsNamedAndSynced() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CaptureActivity capture = capture(LAT, LON);
        String code = text(capture, R.id.txtMoraquiCode);
        // The code is three groups of 3, 4 and 3 characters, each taken from the digits 2 to 9 and
        // the capital letters.
        assertTrue(code, code.matches("[2-9A-Z]{3}-[2-9A-Z]{4}-[2-9A-Z]{3}"));
        // The QR image must decode back to the same text that is shown.
        assertEquals(code, decode(((ImageView) capture.findViewById(R.id.imgMoraquiQR)).getDrawable()));

        // A name made only of spaces is refused, so the name dialog stays on screen.
        name(capture, "   ");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        name(capture, "Casa");
        // A valid name finishes the capture screen.
        assertTrue(capture.isFinishing());
        // Waits until the server holds exactly one entry and the local row has received a guid.
        waitFor(() -> server.moraquis(TestServer.CUSTOMER, TestServer.DEVICE).size() == 1
                && DBHelper.get().getMoraquisToDisplay(true).get(0).getGuid() != null);
        Store.Moraqui sent = server.moraquis(TestServer.CUSTOMER, TestServer.DEVICE).get(0);
        assertEquals(code, sent.code);
        assertEquals("Casa", sent.title);
        // The local row keeps the guid that the server stored.
        assertEquals(sent.guid, DBHelper.get().getMoraquisToDisplay(true).get(0).getGuid());
        Intent next = shadowOf(capture).getNextStartedActivity();
        assertEquals(MoraquiListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void outsideTheTerritoryOrWithoutSamplesNothingIsSaved() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CaptureActivity outside = capture(38.7223, -9.1393);
        // Outside the territory the code field shows the exclusion text and the save button is
        // hidden.
        assertEquals(outside.getString(R.string.exclu_terr_ango), text(outside, R.id.txtMoraquiCode));
        assertEquals(View.GONE, outside.findViewById(R.id.btnSaveCode).getVisibility());

        // Only the first fix arrives: the empty window is no position, not a place outside.
        CaptureActivity none = start(CaptureActivity.class, next(), LAT, LON);
        // Six seconds covers the five-second window plus the 500 ms before the name dialog, with
        // only the first fix received.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals("coordenadas ainda não encontradas", ShadowToast.getTextOfLatestToast());
        assertNotEquals(none.getString(R.string.exclu_terr_ango), text(none, R.id.txtMoraquiCode));
        assertTrue(DBHelper.get().getAllMoraqui().isEmpty());
    }

    @Test
    public void approximateLocationIsEnoughAndARefusalClosesTheScreen() throws Exception {
        // No permission has been granted yet, so setup makes the screen ask for one.
        ActivityController<CaptureActivity> asking = Robolectric.buildActivity(CaptureActivity.class, next()).setup();
        CaptureActivity refused = asking.get();
        List<String> asked = Arrays.asList(shadowOf(refused).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.ACCESS_COARSE_LOCATION));
        // Leaving before answering is no failed capture.
        asking.pause().stop();
        // Stopping before the answer must not put the countdown into its error state.
        assertNotEquals("ERROR", text(refused, R.id.txtCountdown));
        asking.restart().resume();
        // An answer with empty arrays counts as a refusal: the screen finishes and shows a toast.
        refused.onRequestPermissionsResult(1000, new String[0], new int[0]);
        ShadowLooper.idleMainLooper();
        assertTrue(refused.isFinishing());
        assertEquals("É preciso GPS para gerar um mor'aqui.", ShadowToast.getTextOfLatestToast());

        CaptureActivity approximate = Robolectric.buildActivity(CaptureActivity.class, next()).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The results line up with the asked list by index. Coarse is also granted in the shadow
        // so that a later permission check agrees with the answer.
        approximate.onRequestPermissionsResult(1000, asked.toArray(new String[0]),
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // One fix with only approximate permission is enough to hide the waiting indicator.
        fix(LAT, LON);
        assertFalse(approximate.isFinishing());
        assertEquals(View.GONE, approximate.findViewById(R.id.loadingWaitingForGPS).getVisibility());
        // A new screen started while the permission is already held skips the wait as well.
        CaptureActivity held = start(CaptureActivity.class, next(), LAT, LON);
        assertEquals(View.GONE, held.findViewById(R.id.loadingWaitingForGPS).getVisibility());
    }

    @Test
    public void aStoppedScreenHoldsNoLocationRequestAndSearchesAgainOnStart() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, next()).setup();
        // Stopped while waiting for the first fix, then during the sampling window.
        controller.pause().stop();
        // While stopped before the first fix, the screen keeps no location listener.
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        controller.restart().resume();
        fix(LAT, LON);
        controller.pause().stop();
        // Four seconds pass while the screen is stopped inside the window, and the sampling must
        // not re-register a listener.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        controller.restart().resume();
        fix(LAT, LON);
        // Two fixes 0.0002 degrees apart supply the first fix and one more sample.
        fix(LAT + 0.0002, LON - 0.0002);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.btnSaveCode).getVisibility());
        // Despite the two interrupted windows, only one row is saved.
        assertEquals(1, DBHelper.get().getAllMoraqui().size());
    }

    @Test
    public void listShowsTheQrAndASwipeDeletesLocallyAndOnTheServer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CaptureActivity capture = capture(LAT, LON);
        String code = text(capture, R.id.txtMoraquiCode);
        name(capture, "Escola");
        waitFor(() -> DBHelper.get().getMoraquisToDisplay(true).get(0).getGuid() != null);

        ActivityController<MoraquiListActivity> list = list(shadowOf(capture).getNextStartedActivity());
        RecyclerView rows = list.get().findViewById(R.id.moraqui_recycler_view);
        // The list shows two children, and the captured entry is the second.
        View row = rows.getChildAt(1);
        assertEquals("Escola", ((TextView) row.findViewById(R.id.txtCaptureLabel)).getText().toString());
        // Clicking the row opens the QR viewer dialog.
        row.performClick();
        AlertDialog qr = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(code, ((TextView) qr.findViewById(R.id.txtQRViewer)).getText().toString());
        assertEquals(code, decode(((ImageView) qr.findViewById(R.id.imgQRViewer)).getDrawable()));
        qr.dismiss();

        // Back on the screen, the list is built again and a swipe acts on the one shown.
        RecyclerView.Adapter<?> shown = rows.getAdapter();
        // A full stop-and-restart cycle makes the screen build a new adapter.
        list.pause().stop().restart().resume();
        // Waits for an adapter that differs from the old one and is showing both children.
        waitFor(() -> rows.getAdapter() != shown && rows.getChildCount() == 2);
        swipeAndConfirm(rows, 1);
        // After the swipe, the new adapter holds one item.
        assertEquals(1, rows.getAdapter().getItemCount());
        waitFor(() -> server.moraquis(TestServer.CUSTOMER, TestServer.DEVICE).isEmpty()
                && DBHelper.get().getAllMoraqui().isEmpty());
    }

    @Test
    public void offlineSaveAndDeleteAreQueuedAndReplayed() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the ping host unresolvable, the save and the delete below are only queued.
        setPingHost("offline.invalid");
        CaptureActivity capture = capture(LAT, LON);
        name(capture, "Mercado");
        MoraquiListActivity list = list(shadowOf(capture).getNextStartedActivity()).get();
        swipeAndConfirm(list.findViewById(R.id.moraqui_recycler_view), 1);
        // Both the save and the delete are now pending web-service calls, and neither has reached
        // the server.
        assertEquals(2, DBHelper.get().getWebserviceIsPending(true).size());
        assertEquals(0, server.calls("savemoraqui") + server.calls("removemoraqui"));

        // With the ping host set to the loopback address, the upload run below can reach the
        // replacement server.
        setPingHost("127.0.0.1");
        SyncHistoryUtils.getInstance().startUpload(context);
        // Waits until the queue is empty and the local row is gone.
        waitFor(() -> DBHelper.get().isWebserviceEmpty(true) && DBHelper.get().getAllMoraqui().isEmpty());
        assertEquals(1, server.calls("savemoraqui"));
        assertEquals(1, server.calls("removemoraqui"));
        assertTrue(server.moraquis(TestServer.CUSTOMER, TestServer.DEVICE).isEmpty());
    }

    @Test
    public void listedMoraquiWithoutOrderDoesNotHoldUpTheQueue() throws Exception {
        // A plain JDK HttpServer on an ephemeral port answers every path with OK and a list whose
        // single entry has an empty order.
        HttpServer customer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        customer.createContext("/", exchange -> {
            byte[] reply = "OK <data><moraquilist><moraqui><id>g1</id><theorder></theorder></moraqui></moraquilist></data>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        customer.start();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("key_domain", "http://127.0.0.1:" + customer.getAddress().getPort() + "/customer").commit();
        DBHelper.get().saveWebservice("getmoraquilistbyrequester", null, 1L);
        // The list request is queued first, then an app registration. The queue can only empty if
        // the empty-order reply does not block the call after it.
        DBHelper.get().saveWebservice("appreg", null, 2L);
        SyncHistoryUtils.getInstance().startUpload(context);
        waitFor(() -> DBHelper.get().isWebserviceEmpty(true));
        // Stops immediately, without waiting for open exchanges. The replacement server is stopped
        // separately in tearDown.
        customer.stop(0);
    }

    /** The main menu's intent for the customer's mor'aqui service. */
    private Intent next() {
        // The host activity is built but not set up, since it only serves as the context for
        // getNext.
        for (ServiceData service : DataList.getServices())
            if ("moraqui".equals(service.getType()))
                return Utils.getNext(Robolectric.buildActivity(Activity.class).get(), 0, service);
        throw new AssertionError("no moraqui service");
    }

    private <T extends Activity> T start(Class<T> type, Intent intent, double lat, double lon) {
        // The activity is set up before fix() is called, so that its location request exists when
        // the fix arrives.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        fix(lat, lon);
        return activity;
    }

    /** First fix, one more sample, the 5 s window and the 500 ms before the name dialog. */
    private CaptureActivity capture(double lat, double lon) throws Exception {
        CaptureActivity activity = start(CaptureActivity.class, next(), lat, lon);
        // The second sample is offset so that it differs from the first fix.
        fix(lat + 0.0002, lon - 0.0002);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        return activity;
    }

    private void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Stamped with the current wall-clock and elapsed-realtime times so that it reads as a
        // fresh fix. Idling then delivers it to the listeners.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    private void name(CaptureActivity capture, String name) {
        // Takes the latest alert dialog to be the name dialog shown after the sampling window.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edtName)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private ActivityController<MoraquiListActivity> list(Intent intent) throws Exception {
        ActivityController<MoraquiListActivity> list = Robolectric.buildActivity(MoraquiListActivity.class, intent).setup();
        RecyclerView rows = list.get().findViewById(R.id.moraqui_recycler_view);
        // Polls until the list is visible and shows two children.
        waitFor(() -> rows.getVisibility() == View.VISIBLE && rows.getChildCount() == 2);
        return list;
    }

    /** Drags the row to the right across the list, then answers "yes" to the confirmation. */
    private void swipeAndConfirm(RecyclerView rows, int position) throws Exception {
        View row = rows.getChildAt(position);
        // Touches the vertical middle of the row.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // Moves right in 40-pixel steps with 10 ms idled between moves. On a list 1080 pixels wide
        // that is 27 moves, from x 40 to x 1080.
        for (int x = 40; x <= rows.getWidth(); x += 40) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            rows.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, rows.getWidth(), y, 0));
        // Two seconds lets the swipe settle and the confirmation dialog appear.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(confirm);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void setPingHost(String host) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_pinghost", host).commit();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String decode(Object drawable) throws Exception {
        // Copies the ARGB pixels into a ZXing luminance source and binarizes them. decode throws
        // if no QR code is found.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 20-second deadline. Each pass idles the main looper and sleeps 20 ms, and the assert
        // fails with "timed out" once the deadline passes.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
