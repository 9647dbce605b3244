package com.belmelia.comunidade;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;

import com.belmelia.comunidade.application.App;
import com.belmelia.comunidade.data.DBHelper;
import com.belmelia.comunidade.globals.Globals;
import com.belmelia.comunidade.utils.SyncHistoryUtils;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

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
        resetProcessLifecycle();
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(Trackers.class, "sInstance", null);
        ReflectionHelpers.setStaticField(SyncHistoryUtils.class, "instance", null);
        ReflectionHelpers.setStaticField(SyncHistoryUtils.class, "uploading", false);
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Robolectric.setupContentProvider(InitializationProvider.class);
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        super.onCreate();
    }

    /**
     * ProcessLifecycleOwner is a process singleton: it goes back to "no activity started", as in
     * a new process, and the App instances of earlier tests hear that the app is not visible.
     */
    private static void resetProcessLifecycle() {
        ProcessLifecycleOwner owner = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        ReflectionHelpers.setField(owner, "mStartedCounter", 0);
        ReflectionHelpers.setField(owner, "mResumedCounter", 0);
        ReflectionHelpers.setField(owner, "mPauseSent", true);
        ReflectionHelpers.setField(owner, "mStopSent", true);
        ((LifecycleRegistry) owner.getLifecycle()).setCurrentState(Lifecycle.State.CREATED);
    }
}
