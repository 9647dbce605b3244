/*
 * Checks three local tables of the shared DBHelper from DBHelper.get: saved places, queued web
 * service calls and requests waiting to be sent. Each test follows one row from insert through the
 * updates that change which queries return it.
 */
package com.belmelia.comunidade.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    @Test
    public void moraquiRowIsShownOnceNamedAndHiddenOnceDeleted() {
        DBHelper db = DBHelper.get();
        long id = db.saveMoraqui("KJH-GLWT-FM", "-8.8", "13.2", 1000L);
        // A freshly saved place is not listed for display. It appears only after update sets a
        // label and save date and syncMoraqui gives it a guid.
        assertTrue(db.getMoraquisToDisplay(true).isEmpty());

        Moraqui moraqui = db.getMoraquiById(String.valueOf(id));
        moraqui.setLabel("Casa");
        moraqui.setDateSave(2000L);
        db.updateMoraqui(moraqui);
        db.syncMoraqui(id, "guid-1", true);
        List<Moraqui> shown = db.getMoraquisToDisplay(true);
        assertEquals(1, shown.size());
        assertEquals("Casa", shown.get(0).getLabel());
        assertEquals("guid-1", shown.get(0).getGuid());

        // Marking for deletion hides the row from display and lists it in getMoraquisDelete.
        // deleteMoraqui then removes it, so lookup by id returns null.
        db.updateMoraquiDelete(String.valueOf(id));
        assertTrue(db.getMoraquisToDisplay(true).isEmpty());
        assertEquals(1, db.getMoraquisDelete().size());
        db.deleteMoraqui(id);
        assertNull(db.getMoraquiById(String.valueOf(id)));
    }

    @Test
    public void queueRowsStayPendingUntilMarkedSent() {
        DBHelper db = DBHelper.get();
        assertTrue(db.isWebserviceEmpty(true));
        long first = db.saveWebservice("appreg", null, 10L);
        db.saveWebservice("savemoraqui", "{\"id\":\"3\"}", 5L);

        // The row saved with 5 comes back before the one saved with 10, even though it was
        // inserted later.
        List<Webservice> pending = db.getWebserviceIsPending(true);
        assertEquals("savemoraqui", pending.get(0).getName());
        assertEquals("{\"id\":\"3\"}", pending.get(0).getParams());
        assertEquals("appreg", pending.get(1).getName());

        // Once the appreg row is marked sent, deleteWebservice leaves only the pending row:
        // isWebserviceEmpty(true) is false and isWebserviceEmpty(false) is true.
        db.updateWebservice(first, true);
        db.deleteWebservice();
        assertEquals(1, db.getWebserviceIsPending(true).size());
        assertFalse(db.isWebserviceEmpty(true));
        assertTrue(db.isWebserviceEmpty(false));
    }

    @Test
    public void editedRequestKeepsItsServiceIdAndIsSentAgain() {
        DBHelper db = DBHelper.get();
        Request request = new Request();
        request.setType("101");
        request.setTitle("Buraco na via");
        request.setServiceId("pedidos");
        request.save(false);
        // Setting the server number "1001" takes the request off the unsent list. update(false)
        // must put it back while keeping service id "pedidos".
        db.updateRequest(request.getId(), "1001");
        assertTrue(db.getRequests(true).isEmpty());

        request.update(false);
        List<Request> unsent = db.getRequests(true);
        assertEquals(1, unsent.size());
        assertEquals("pedidos", unsent.get(0).getServiceId());
    }
}
