/*
 * Drives the request-status screens end to end against a stub server that setUp starts and
 * tearDown stops for each test. Each test first files requests through sendRequest, may move them
 * to another state with setRequestState, then builds StatusActivity or StatusDetailActivity with
 * Robolectric and checks the list, map, chart and history pages they draw. The screens load their
 * data off the main thread, so every check goes through waitFor, which runs pending main-looper
 * tasks and polls a condition until it holds or twenty seconds pass. page and waitForPage find a
 * fragment's view by its class.
 */
package com.belmelia.comunidade.activities.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belmelia.comunidade.R;
import com.belmelia.comunidade.TestServer;
import com.belmelia.comunidade.connect.DataList;
import com.belmelia.comunidade.data.Request;
import com.belmelia.comunidade.fragments.StatusChartFragment;
import com.belmelia.comunidade.fragments.StatusListFragment;
import com.belmelia.comunidade.fragments.StatusMapFragment;
import com.belmelia.comunidade.services.ServiceData;
import com.belmelia.comunidade.utils.Utils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.ReplacementServer;
import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class StatusActivityTest {
    /**
     * Shared with the helpers below: sendRequest reads the stored requests back from it to learn
     * the id the server assigned.
     */
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.startConfigured();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void sentRequestsAreListedChartedAndMappedUnderTheirStates() {
        // The two requests get different coordinates so their map markers can be told apart by
        // latitude. Only the second is moved to state "2"; the first keeps the state a new request
        // gets.
        int first = sendRequest(38.72, -9.14);
        int second = sendRequest(41.15, -8.61);
        server.setRequestState(second, "2", "Em análise pela junta.");

        // setup() takes the activity through resume, so the fetch starts here. estadoIntent builds
        // the intent the main menu would use.
        ActivityController<StatusActivity> controller = Robolectric.buildActivity(StatusActivity.class, estadoIntent()).setup();
        StatusActivity activity = controller.get();
        // Rows are expected in send order: row 0 is the first request, still "Recebido" on grey,
        // and row 1 is the one moved to "Em análise" on amber.
        RecyclerView list = (RecyclerView) waitForPage(activity, StatusListFragment.class);
        waitFor(() -> list.getChildCount() == 2);
        assertRow(list.getChildAt(0), first, "Recebido", "#9E9E9E");
        assertRow(list.getChildAt(1), second, "Em análise", "#F9A825");

        // The map arrives through a callback, so a one-element array carries it out of the lambda,
        // and waitFor polls until both markers are placed.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) waitForPage(activity, StatusMapFragment.class)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null && map[0].getMarkers().size() == 2);
        // Marker 1 belongs to the second request. It is checked by its latitude 41.15 and by a
        // title of "Pedido n.º", the id, a colon and the state label.
        Marker marker = map[0].getMarkers().get(1);
        assertEquals(41.15, marker.getPosition().latitude, 1e-9);
        assertEquals("Pedido n.º " + second + ": Em análise", marker.getTitle());

        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Tab 2 is the chart page. Each state has one line with a count: here 1 received, 1 in
        // analysis and 0 resolved.
        tabs.getTabAt(2).select();
        View chart = waitForPage(activity, StatusChartFragment.class);
        assertEquals("1", chartCount(chart, "Recebido", "#9E9E9E"));
        assertEquals("1", chartCount(chart, "Em análise", "#F9A825"));
        assertEquals("0", chartCount(chart, "Resolvido", "#2E7D32"));

        // Back on the screen, the pages and tabs are rebuilt from a new fetch.
        server.setRequestState(first, "3", "Buraco tapado.");
        // Pausing, stopping and resuming must trigger a new fetch. With the first request moved to
        // state "3", the chart must then show one resolved and no received request, which only
        // holds if the pages were rebuilt from fresh data.
        controller.pause().stop().start().resume();
        waitFor(() -> {
            View chart2 = page(activity, StatusChartFragment.class);
            return chart2 != null && "1".equals(chartCount(chart2, "Resolvido", "#2E7D32"));
        });
        assertEquals("0", chartCount(page(activity, StatusChartFragment.class), "Recebido", "#9E9E9E"));
        // Each of the three rebuilt tabs must still carry its icon.
        for (int i = 0; i < 3; i++)
            assertNotNull(tabs.getTabAt(i).getIcon());

        // A row opens its history with the request's id and the service's module.
        tabs.getTabAt(0).select();
        // The list page is looked up again because the rebuild replaced the earlier RecyclerView.
        RecyclerView again = (RecyclerView) waitForPage(activity, StatusListFragment.class);
        waitFor(() -> again.getChildCount() == 2);
        // Clicking row 1, the second request, must start StatusDetailActivity with rid as a
        // decimal string and moduleid "1".
        again.getChildAt(1).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(StatusDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(String.valueOf(second), detail.getStringExtra("rid"));
        assertEquals("1", detail.getStringExtra("moduleid"));
    }

    @Test
    public void historyShowsServerAndUserEntriesAndACommentReachesTheServer() {
        int rid = sendRequest(38.72, -9.14);
        // One state change gives two history entries, the first entry and the change, shown newest
        // first.
        server.setRequestState(rid, "2", "Em análise pela junta.");

        StatusDetailActivity activity = Robolectric.buildActivity(StatusDetailActivity.class, detailIntent(rid)).setup().get();
        RecyclerView history = activity.findViewById(R.id.history_recycler_view);
        waitFor(() -> history.getChildCount() == 2);
        // Child 0 is the newest entry. A server entry carrying a state change shows "Novo estado"
        // and the state label, with the state value view visible.
        View newest = history.getChildAt(0);
        assertEquals("Em análise pela junta.", text(newest, R.id.txtDescription));
        assertEquals("Novo estado", text(newest, R.id.txtDiffState));
        assertEquals("Em análise", text(newest, R.id.txtStateValue));
        assertEquals(View.VISIBLE, newest.findViewById(R.id.txtStateValue).getVisibility());

        ((EditText) activity.findViewById(R.id.edtComment)).setText("O buraco aumentou.");
        // Sending must put a third row at the top, drawn with the user's layout, clear the text
        // field and append an entry of type "client" to the server's history of this request.
        activity.findViewById(R.id.btnSendComment).performClick();
        waitFor(() -> history.getChildCount() == 3);
        assertUserRow(history.getChildAt(0), "O buraco aumentou.");
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.edtComment));
        // Index 0 is safe to use because this test files only one request.
        List<Store.Entry> saved = server.requests().get(0).history;
        assertEquals("client", saved.get(saved.size() - 1).type);
        assertEquals("O buraco aumentou.", saved.get(saved.size() - 1).description);

        // Opened again, the server's copy of the comment is drawn as the user's entry; the first
        // server entry now comes without auxtext.
        saved.get(0).auxtext = "";
        StatusDetailActivity reopened = Robolectric.buildActivity(StatusDetailActivity.class, detailIntent(rid)).setup().get();
        RecyclerView again = reopened.findViewById(R.id.history_recycler_view);
        // The reopened screen again has three rows, with the comment at the top now built from the
        // server's stored client entry.
        waitFor(() -> again.getChildCount() == 3);
        assertUserRow(again.getChildAt(0), "O buraco aumentou.");
        // A server row without auxtext hides the state views its recycled row was showing.
        RecyclerView.Adapter adapter = again.getAdapter();
        // Position 1 is the state-change entry, which shows the state views, and position 2 is the
        // oldest entry, whose auxtext was just cleared. Binding both into one holder in that order
        // checks that the second bind sets the views back to GONE instead of keeping the VISIBLE
        // left by the first.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(again, adapter.getItemViewType(1));
        adapter.bindViewHolder(holder, 1);
        adapter.bindViewHolder(holder, 2);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.txtDiffState).getVisibility());
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.txtStateValue).getVisibility());
    }

    @Test
    public void emptyOrUnsentCommentLeavesTheHistoryAndAnUnreachableServerClosesTheScreens() {
        int rid = sendRequest(38.72, -9.14);
        StatusDetailActivity activity = Robolectric.buildActivity(StatusDetailActivity.class, detailIntent(rid)).setup().get();
        RecyclerView history = activity.findViewById(R.id.history_recycler_view);
        // A request that was never moved has only its first entry, so the history holds one row.
        waitFor(() -> history.getChildCount() == 1);

        // With the comment box empty, the click only shows the status_comment_empty toast and
        // makes no savecommentrequest call.
        activity.findViewById(R.id.btnSendComment).performClick();
        assertEquals(activity.getString(R.string.status_comment_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.calls("savecommentrequest"));

        // With the server stopped the send fails. The button is disabled while the call runs and
        // enabled again once it fails. The error toast shows, the history keeps its single row and
        // the typed text stays in the field.
        server.stop();
        ((EditText) activity.findViewById(R.id.edtComment)).setText("Ainda não foi tapado.");
        View send = activity.findViewById(R.id.btnSendComment);
        send.performClick();
        assertFalse(send.isEnabled());
        waitFor(send::isEnabled);
        assertEquals(activity.getString(R.string.status_error_comment), ShadowToast.getTextOfLatestToast());
        assertEquals(1, history.getAdapter().getItemCount());
        assertEquals("Ainda não foi tapado.", text(activity.getWindow().getDecorView(), R.id.edtComment));

        // With the server still down, both screens must finish themselves, and StatusActivity also
        // shows the status_error_server toast.
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class, estadoIntent()).setup().get();
        waitFor(status::isFinishing);
        assertEquals(status.getString(R.string.status_error_server), ShadowToast.getTextOfLatestToast());
        StatusDetailActivity detail = Robolectric.buildActivity(StatusDetailActivity.class, detailIntent(rid)).setup().get();
        waitFor(detail::isFinishing);
    }

    private static Intent detailIntent(int rid) {
        // Uses the same extras a list-row click is checked to send: rid as a decimal string and
        // moduleid "1".
        return new Intent(RuntimeEnvironment.getApplication(), StatusDetailActivity.class)
                .putExtra("rid", String.valueOf(rid)).putExtra("moduleid", "1");
    }

    /** A row of the user's layout, which has no state views. */
    private static void assertUserRow(View row, String description) {
        // The missing txtStateValue view is what tells the user layout apart from the server
        // layout.
        assertEquals(description, text(row, R.id.txtDescription));
        assertNull(row.findViewById(R.id.txtStateValue));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private int sendRequest(double latitude, double longitude) {
        // Builds a request of type "101" for service "1" at the given coordinates, with one text
        // field in its XML data, then saves and sends it. The stored requests are read straight
        // after send, so the request must already be on the server by then. Each call appends one
        // request, so the last one holds the new rid.
        Request request = new Request();
        request.setType("101");
        request.setTypeName("Buraco na via");
        request.setTitle("Buraco na via");
        request.setDescription("Buraco junto à escola");
        request.setServiceId("1");
        request.setLatitude(latitude);
        request.setLongitude(longitude);
        request.setData("<data><field><id>1</id><title>Descrição</title><tag>descricao</tag><type>T</type>"
                + "<values><value>Buraco junto à escola</value></values></field></data>");
        request.save(true);
        request.send();
        List<Store.Request> requests = server.requests();
        return requests.get(requests.size() - 1).rid;
    }

    /** The screen the main menu opens for the customer's estado service. */
    private Intent estadoIntent() {
        // Takes the first service of type "estado" from DataList.getServices and asks
        // Utils.getNext for the intent it would open, using a bare Activity as context. Fails the
        // test if the configured customer has no such service.
        for (ServiceData service : DataList.getServices())
            if (service.getType().equals("estado"))
                return Utils.getNext(Robolectric.buildActivity(Activity.class).get(), 0, service);
        throw new AssertionError("no estado service");
    }

    private static void assertRow(View row, int rid, String state, String color) {
        // Besides the id, type name and state text, the state's background must be a ColorDrawable
        // of exactly the given colour.
        assertEquals(String.valueOf(rid), ((TextView) row.findViewById(R.id.txtrid)).getText().toString());
        assertEquals("Buraco na via", ((TextView) row.findViewById(R.id.txttype)).getText().toString());
        TextView txtState = row.findViewById(R.id.txtstate);
        assertEquals(state, txtState.getText().toString());
        assertEquals(Color.parseColor(color), ((ColorDrawable) txtState.getBackground()).getColor());
    }

    /** The count on the chart line of that state, after checking the bar's colour. */
    private static String chartCount(View chart, String state, String color) {
        // The chart view's first child holds one line per state. In a line, child 0 is the label,
        // child 1 the coloured bar and child 3 the count text; child 2 is not checked. For
        // example, the "Resolvido" line must have a #2E7D32 bar, and its count text, such as "1",
        // is returned.
        ViewGroup lines = (ViewGroup) ((ViewGroup) chart).getChildAt(0);
        for (int i = 0; i < lines.getChildCount(); i++) {
            ViewGroup line = (ViewGroup) lines.getChildAt(i);
            if (((TextView) line.getChildAt(0)).getText().toString().equals(state)) {
                assertEquals(Color.parseColor(color), ((ColorDrawable) line.getChildAt(1).getBackground()).getColor());
                return ((TextView) line.getChildAt(3)).getText().toString();
            }
        }
        throw new AssertionError("no line for " + state);
    }

    static View page(FragmentActivity activity, Class<? extends Fragment> page) {
        // Scans every fragment in the manager and keeps the last one of that class that already
        // has a view, so if several match, the later-listed one wins. Returns null if none
        // matches.
        View found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (page.isInstance(f) && f.getView() != null)
                found = f.getView();
        return found;
    }

    static View waitForPage(FragmentActivity activity, Class<? extends Fragment> page) {
        // Polls until such a fragment has a view, then looks it up again to return it.
        waitFor(() -> page(activity, page) != null);
        return page(activity, page);
    }

    static void waitFor(BooleanSupplier condition) {
        // Each round first runs pending main-looper tasks, so results posted from background
        // threads are delivered, then tests the condition. Between rounds it sleeps 20 ms. It
        // fails with "timed out" after about 20 seconds and turns an interrupt into an
        // AssertionError.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
