package com.belmelia.comunidade;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.startup.InitializationProvider;

import com.belmelia.comunidade.application.App;
import com.belmelia.comunidade.data.DBHelper;
import com.belmelia.comunidade.globals.Globals;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;

/**
 * The app's App under Robolectric. On a device the manifest's content providers (Firebase, WorkManager
 * through androidx.startup, ProcessLifecycleOwner) start before Application.onCreate; Robolectric
 * creates them later, so they are set up here first, then App runs as it is. Each test gets a new
 * application, as a new process would: the singletons the previous one left are dropped.
 */
public class HostApp extends App {
    @Override
    public void onCreate() {
        DBHelper.closedb();
        Globals.clearApplication();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Robolectric.setupContentProvider(InitializationProvider.class);
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        super.onCreate();
    }
}
