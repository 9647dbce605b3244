/*
 * Checks the main screen against a configured replacement server. Each grid button's title is read
 * and the button is clicked, and any activity it starts must carry a ServiceData whose title is
 * the button's text. The service of type settings must lead to ConfigActivity, whose delete link
 * opens DeleteActivity with a ServiceData extra. Run.fresh grants location before each test.
 */
package com.belmelia.comunidade.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belmelia.comunidade.R;
import com.belmelia.comunidade.Run;
import com.belmelia.comunidade.TestServer;
import com.belmelia.comunidade.activities.settings.ConfigActivity;
import com.belmelia.comunidade.activities.settings.DeleteActivity;
import com.belmelia.comunidade.services.ServiceData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Run.fresh();
    }

    @Test
    public void listsTheCustomersServicesAndEachTapOpensItsScreen() throws Exception {
        ReplacementServer server = TestServer.startConfigured();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = main.findViewById(R.id.recyclerview_main);
        // One looper step, with some real time for DataComm threads, comes before the rows are
        // read; getChildCount counts only the rows the RecyclerView has attached, so fewer
        // attached rows would shorten titles and fail the list check below.
        Run.step();

        List<String> titles = new ArrayList<>();
        Intent settings = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView button = grid.getChildAt(i).findViewById(R.id.btn_item_main);
            titles.add(button.getText().toString());
            button.performClick();
            // Waits a single step for a started activity; a button that starts nothing still adds
            // its title but skips the ServiceData check.
            Intent next = Run.nextActivity(1);
            if (next != null) {
                ServiceData service = (ServiceData) next.getSerializableExtra("servicedata");
                assertEquals(button.getText().toString(), service.getTitle());
                // Keeps the intent of the service typed settings for the ConfigActivity part that
                // follows.
                if ("settings".equals(service.getType()))
                    settings = next;
            }
        }
        // One title per attached row, in grid order, so a different service list or order from the
        // stub data fails here.
        assertEquals(Arrays.asList("Pedidos", "Cartão de Munícipe", "Mor'aqui", "Informação de residência",
                "Estado dos pedidos", "Definições"), titles);

        assertEquals(ConfigActivity.class.getName(), settings.getComponent().getClassName());
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, settings).setup().get();
        assertEquals("Configuração", ((TextView) config.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(View.VISIBLE, config.findViewById(R.id.txtDelete).getVisibility());
        config.findViewById(R.id.txtDelete).performClick();
        Intent delete = Run.nextActivity(1);
        assertEquals(DeleteActivity.class.getName(), delete.getComponent().getClassName());
        assertTrue(delete.getSerializableExtra("servicedata") instanceof ServiceData);
        server.stop();
    }
}
