/*
 * Parses server XML snippets through ProcessXml into model objects and checks how each reads
 * flags, empty values, missing lists and nested file references. The landmark test also needs the
 * stub server, because icons referenced by id load in the background. Its local waitFor polls a
 * Callable every 50 ms and, unlike the helper in StatusActivityTest, does not run the main looper.
 * The last test inflates quiz rows and checks that a row view reused for another quiz shows that
 * quiz's answered mark and colour.
 */
package com.belmelia.comunidade.objects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belmelia.comunidade.R;
import com.belmelia.comunidade.TestServer;
import com.belmelia.comunidade.connect.ProcessXml;
import com.belmelia.comunidade.data.DBHelper;
import com.belmelia.comunidade.services.LandmarkClassificacao;
import com.belmelia.comunidade.services.LandmarkData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    private static NodeList nodes(String xml, String xpath) {
        // Parses the string into a DOM document and returns the nodes matching the XPath
        // expression.
        Document doc = ProcessXml.getDocumentFromXmlString(xml);
        return ProcessXml.getNodeList(doc, xpath);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Calls the condition every 50 ms until it returns true and fails with "timeout" after
        // about 20 seconds; exceptions thrown by the condition propagate.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timeout", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void questionEvaluationAndHeaderReadServerXml() {
        // Two questions: the first fully filled, the second with an empty time limit, a lower-case
        // "s" and no options element.
        NodeList questions = nodes("<data><questions>"
                + "<question><id>5</id><title>Praia limpa?</title><timelimit>30</timelimit><isanswered>S</isanswered>"
                + "<backgroundimage><file><id>promo_praia</id></file></backgroundimage>"
                + "<options><option><id>1</id><title>Sim</title></option><option><id>2</id><title>Não</title></option></options></question>"
                + "<question><id>6</id><timelimit></timelimit><isanswered>s</isanswered></question>"
                + "</questions></data>", "/data/questions/question");
        Question full = new Question(questions.item(0));
        // "30" is read as 30 and "S" as answered. The background image id comes from the nested
        // file element, and a missing top image gives null.
        assertEquals(30, full.getTimeLimit());
        assertTrue(full.getIsAnswered());
        assertEquals("promo_praia", full.getBackgroundImage().getId());
        assertNull(full.getTopImage());
        assertEquals(2, full.getOptions().size());
        assertEquals("2", full.getOptions().get(1).getId());
        Question bare = new Question(questions.item(1));
        // The bare question shows the fallbacks: an empty time limit gives 0, a lower-case "s" is
        // not answered, and a missing options element gives null rather than an empty list.
        assertEquals(0, bare.getTimeLimit());
        assertFalse(bare.getIsAnswered());
        assertNull(bare.getOptions());

        Evaluation evaluation = new Evaluation(nodes("<data><evaluation><areaid>3</areaid><id>9</id>"
                + "<repeatable>S</repeatable><available>s</available><correctoptioncolor>#2E7D32</correctoptioncolor>"
                + "<nextevaluationquestionid></nextevaluationquestionid></evaluation></data>", "/data/evaluation").item(0));
        // repeatable "S" reads as true but available "s" as false, and an empty next question id
        // becomes null.
        assertEquals("9", evaluation.getId());
        assertTrue(evaluation.isRepeatable());
        assertFalse(evaluation.isAvailable());
        assertEquals("#2E7D32", evaluation.getCorrectOptionColor());
        assertNull(evaluation.getNextEvaluationQuestionId());

        QuestionHeader header = new QuestionHeader(nodes("<data><header>\n <areaid>3</areaid>\n"
                + " <urgent>TRUE</urgent><longrun>S</longrun><timelimit>45</timelimit></header></data>", "/data/header").item(0).getChildNodes());
        // The header is built from child nodes, which include the whitespace text around areaid,
        // and must still find each field. Here urgent "TRUE" reads as true while longrun "S" reads
        // as false.
        assertEquals("3", header.getAreaid());
        assertTrue(header.isUrgent());
        assertFalse(header.isLongrun());
        assertEquals(45, header.getTimelimit());
    }

    @Test
    public void landmarksKeepFilledDetailsAndLoadTheirFilesFromTheServer() throws Exception {
        ReplacementServer server = TestServer.start("hierarchy.json");
        try {
            TestServer.configure(server);
            LandmarkClassificacao classe = new LandmarkClassificacao(nodes("<data><classificacao><id>2</id><title>Praias</title>"
                    + "<file><id></id></file><file><id>icon_estado</id></file><details>"
                    + "<detail><id>21</id><title>Norte</title><locais><local><id>210</id><title>Praia Azul</title>"
                    + "<latitude>-8.8</latitude><longitude>13.2</longitude><icon><file><id>icon_buraco</id></file></icon></local></locais></detail>"
                    + "<detail><id>22</id><title>Vazio</title></detail></details></classificacao></data>", "/data/classificacao").item(0));
            // The icon comes from the file with a filled id, and only one of the two details is
            // kept: the one holding a place.
            assertEquals("Praias", classe.getTitle());
            assertEquals("icon_estado", classe.getIcon().getId());
            assertEquals(1, classe.getDetail().size());
            final LandmarkData local = classe.getDetail().get(0).getData().get(0);
            // The place takes its detail's id "21" as its class id and keeps its coordinates as
            // strings; a missing short image gives null.
            assertEquals("21", local.getClasseId());
            assertEquals("-8.8", local.getLatitude());
            assertNull(local.getShortimageFile());

            // Both icons load in the background. The classification's icon must report loaded, and
            // the place's icon bytes must equal the file the stub server serves from its data
            // folder.
            waitFor(() -> classe.getIcon().isLoaded() && local.getIcon() != null);
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/files/icon_buraco.png")), local.getIcon());
        } finally {
            server.stop();
        }
    }

    @Test
    public void questionRowShowsTitleAnsweredMarkAndNewColour() {
        // Marks quiz 42 of sondagem 7 as answered in the local database before the rows are built.
        DBHelper.get().setQuestionAnswered("7", "42");
        NodeList rows = nodes("<data><quizes>"
                + "<quiz><id>42</id><title>Feira</title><sondagemid>7</sondagemid></quiz>"
                + "<quiz><id>43</id><title>Praia</title><sondagemid>7</sondagemid></quiz>"
                + "<quiz><id>44</id><title>Parque</title><sondagemid>7</sondagemid></quiz></quizes></data>", "/data/quizes/quiz");
        Context context = RuntimeEnvironment.getApplication();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Quiz 42 is marked answered, so its row shows the answered icon. Quiz 43 matches the
        // second argument and gets a green title; quiz 44 matches neither.
        View answered = new ParticipoQuestionEntry(rows.item(0), "43").getView(inflater, null, new FrameLayout(context));
        assertEquals("Feira", ((TextView) answered.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(View.VISIBLE, answered.findViewById(R.id.answered_icon).getVisibility());

        View fresh = new ParticipoQuestionEntry(rows.item(1), "43").getView(inflater, null, new FrameLayout(context));
        assertEquals(View.GONE, fresh.findViewById(R.id.answered_icon).getVisibility());
        assertEquals(Color.GREEN, ((TextView) fresh.findViewById(R.id.txtTitle)).getCurrentTextColor());

        // A recycled row shows the state of the question it now holds.
        ParticipoQuestionEntry plain = new ParticipoQuestionEntry(rows.item(2), "43");
        // Passing an earlier row as the view to reuse must reset it: the answered row rebound to
        // quiz 44 hides its icon, and the green row goes back to #212121.
        assertEquals(View.GONE, plain.getView(inflater, answered, null).findViewById(R.id.answered_icon).getVisibility());
        assertEquals(Color.parseColor("#212121"), ((TextView) plain.getView(inflater, fresh, null).findViewById(R.id.txtTitle)).getCurrentTextColor());
    }
}
