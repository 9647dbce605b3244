package com.belmelia.comunidade.globals;

import android.app.Activity;

import com.belmelia.comunidade.application.App;
import com.belmelia.comunidade.connect.ProcessXml;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * App-wide state: the customer information ("application", the customerinfo reply) and the
 * interest areas ("surveys", the loadareas reply). Both are kept in files, so a later start can
 * read them, and parsed in memory on first use.
 */
public class Globals {
    private static final String APPLICATION_FILE = "application.xml";
    private static final String SURVEYS_FILE = "surveys.xml";

    private static Document application;
    private static Document surveys;
    private static boolean appStarted;
    private static WeakReference<Activity> currentActivity;

    public static synchronized void saveApplication(String xml) {
        write(APPLICATION_FILE, xml);
        application = ProcessXml.getDocumentFromXmlString(xml);
    }

    public static synchronized void saveSurveys(String xml) {
        write(SURVEYS_FILE, xml);
        surveys = ProcessXml.getDocumentFromXmlString(xml);
    }

    /**
     * Deletes the stored customer information; what is in memory stays until clearApplication.
     */
    public static synchronized void dropApplication() {
        new File(App.getAppContext().getFilesDir(), APPLICATION_FILE).delete();
    }

    public static synchronized void dropSurveys() {
        new File(App.getAppContext().getFilesDir(), SURVEYS_FILE).delete();
    }

    public static synchronized void clearApplication() {
        application = null;
        surveys = null;
    }

    /**
     * Reads the stored customer information and interest areas if they are not in memory yet.
     */
    public static synchronized void openApplicationStream() {
        if (application == null)
            application = ProcessXml.getDocumentFromXmlString(read(APPLICATION_FILE));
        if (surveys == null)
            surveys = ProcessXml.getDocumentFromXmlString(read(SURVEYS_FILE));
    }

    public static Document getApplication() {
        openApplicationStream();
        return application;
    }

    public static Document getSurveys() {
        openApplicationStream();
        return surveys;
    }

    public static Structure getStructure() {
        Document doc = getApplication();
        return doc == null ? null : new Structure(doc);
    }

    /**
     * The file element of the customer's image with that name, or null.
     */
    public static Node getAppImageFile(String name) {
        return ProcessXml.getNode(getApplication(), "/data/files/file[@name='" + name + "']");
    }

    public static void setAppStarted(boolean started) {
        appStarted = started;
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    private static void write(String name, String xml) {
        try (FileOutputStream out = new FileOutputStream(new File(App.getAppContext().getFilesDir(), name))) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String read(String name) {
        File file = new File(App.getAppContext().getFilesDir(), name);
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
