/*
 * Drives the customer picker, whose hierarchy_section holds a label and a spinner per level, so
 * the spinner of level n is child 2n+1. Selecting an option rebuilds the levels below it. A submit
 * finishes the screen only once a customer has been chosen, and it then stores that customer's
 * short name and domain and restarts at StartupActivity. One test is fed hierarchy-multi.json
 * through a ReplacementServer. The other stores a hand-written JSON tree directly with
 * saveHierarchyJson.
 */
package com.belmelia.comunidade.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.belmelia.comunidade.R;
import com.belmelia.comunidade.Run;
import com.belmelia.comunidade.TestServer;
import com.belmelia.comunidade.utils.PreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class HierarchyActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Run.fresh();
        // Spinners call back during layout, as on a device, not at once with no view.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void tearDown() {
        // System properties are global to the JVM, so clearing this one keeps real spinner
        // selection from reaching other test classes.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void severalCustomersOpenThePickerWhoseChoiceIsStoredBeforeStartingOver() throws Exception {
        ReplacementServer server = TestServer.start("hierarchy-multi.json");
        // With several customers, startup does not choose one itself and opens the picker instead.
        Robolectric.buildActivity(StartupActivity.class).setup();
        Intent picker = Run.nextActivity(200);
        assertEquals(HierarchyActivity.class.getName(), picker.getComponent().getClassName());

        HierarchyActivity activity = Robolectric.buildActivity(HierarchyActivity.class, picker).setup().get();
        LinearLayout section = activity.findViewById(R.id.hierarchy_section);
        select(section, 0, 1); // Distrito de Teste
        select(section, 1, 1); // Comunidade Teste
        select(section, 0, 2); // Distrito da Ribeira, whose customer is not chosen yet
        // At this point the second district has no customer chosen, so this submit must not accept
        // the Comunidade Teste choice made under the first district.
        activity.findViewById(R.id.submit_button).performClick();
        assertFalse("the other district's customer is not kept", activity.isFinishing());

        select(section, 0, 1); // Distrito de Teste
        select(section, 1, 2); // Vila Nova de Teste
        activity.findViewById(R.id.submit_button).performClick();

        // Only the second, complete choice is stored: VNT with the server's customer URL as its
        // domain.
        assertEquals("VNT", PreferencesUtil.getCustomer(app));
        assertEquals(server.baseUrl() + "customer", PreferencesUtil.getDomainName(app));
        assertEquals(StartupActivity.class.getName(), Run.nextActivity(1).getComponent().getClassName());
        assertTrue(activity.isFinishing());
        server.stop();
    }

    @Test
    public void leafChosenInARefilledLevelDropsTheDeeperLevels() throws Exception {
        // The tree is district A with the single leaf A1, and district B with B1, which has the
        // freguesia B1x, and with the leaf B2.
        PreferencesUtil.saveHierarchyJson(app, "{\"hierarchies\":["
                + "{\"name\":\"A\",\"label\":\"Distrito\",\"descendants_label\":\"Concelho\",\"descendants\":["
                + "{\"name\":\"A1\",\"label\":\"Concelho\"}]},"
                + "{\"name\":\"B\",\"label\":\"Distrito\",\"descendants_label\":\"Concelho\",\"descendants\":["
                + "{\"name\":\"B1\",\"label\":\"Concelho\",\"descendants_label\":\"Freguesia\",\"descendants\":["
                + "{\"name\":\"B1x\",\"label\":\"Freguesia\"}]},"
                + "{\"name\":\"B2\",\"label\":\"Concelho\"}]}]}");
        // No server runs in this test; the picker works from the JSON saved above.
        HierarchyActivity activity = Robolectric.buildActivity(HierarchyActivity.class).setup().get();
        LinearLayout section = activity.findViewById(R.id.hierarchy_section);
        select(section, 0, 1); // A: level 2 built
        select(section, 0, 2); // B: level 2 refilled
        select(section, 1, 1); // B1: level 3 built
        // Three levels give 3 labels plus 3 spinners, which is 6 children. Picking B replaced the
        // level 2 built for A instead of adding another one.
        assertEquals(6, section.getChildCount());

        select(section, 1, 2); // B2, a leaf
        // Choosing the leaf B2 drops the freguesia level, leaving 2 levels and therefore 4
        // children.
        assertEquals(4, section.getChildCount());
    }

    /**
     * Chooses an option of a level (the section holds a label and a spinner per level).
     */
    private static void select(LinearLayout section, int level, int position) throws InterruptedException {
        ((Spinner) section.getChildAt(level * 2 + 1)).setSelection(position);
        // Each selection is followed by Run.step, since with real spinner selection the listener
        // fires during layout rather than at once.
        Run.step();
    }
}
