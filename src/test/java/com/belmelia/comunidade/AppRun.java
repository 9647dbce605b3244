package com.belmelia.comunidade;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belmelia.comunidade.activities.MainActivity;
import com.belmelia.comunidade.notification.NotificationService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.ReplacementServer;

/**
 * Runs the app (README "Start"): the replacement server, then the manifest's launcher activity
 * under App, following every activity it starts to the main screen, then each service of the
 * main screen and a push message's notification, with a PNG of each screen in run/. Not a test of
 * the suite (surefire's default includes skip it); run with -Dtest=AppRun.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppRun {
    private final File out = new File("run");
    private int shots = 0;

    @Test
    public void run() throws Exception {
        ReplacementServer server = TestServer.start("hierarchy.json");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        out.mkdirs();
        for (File old : out.listFiles())
            old.delete();

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        Object shown = null;
        // Simulated time runs 500 ms per step, a few ms of real time, so the server's answers
        // (real threads) and the app's timers (location wait, slides) both move on.
        for (int step = 0; step < 600 && !(activity instanceof MainActivity); step++) {
            if (intent != null && intent.getComponent() != null) {
                activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                shown = null;
            }
            idle(500);
            View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            if (content.getBackground() != shown) { // a new screen or a new slide
                shown = content.getBackground();
                idle(200);
                save(activity, ++shots);
            }
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertTrue("the main screen was not reached", activity instanceof MainActivity);
        idle(2000);
        save(activity, shots); // again, with the images that arrived since

        // Each service of the main screen, opened by its button.
        RecyclerView grid = activity.findViewById(R.id.recyclerview_main);
        for (int i = 0; i < grid.getChildCount(); i++) {
            grid.getChildAt(i).findViewById(R.id.btn_item_main).performClick();
            open(shadowOf(app).getNextStartedActivity());
        }

        // A push message for the customer while the app is visible, and the screen its
        // notification opens.
        Bundle message = new Bundle();
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Pedido 1001");
        message.putString("gcm.n.body", "O seu pedido foi resolvido.");
        message.putString("customer_shortname", TestServer.CUSTOMER);
        message.putString("requesttypeid", "101");
        message.putString("message_result", "Buraco na via: pedido resolvido.");
        Robolectric.setupService(NotificationService.class).onMessageReceived(new RemoteMessage(message));
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE));
            open(shadowOf(notification.contentIntent).getSavedIntent());
        }
        server.stop();
    }

    private void open(Intent intent) throws Exception {
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        for (int i = 0; i < 8; i++)
            idle(500);
        save(screen, ++shots);
        screen.finish();
    }

    private void idle(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(25);
    }

    private void save(Activity activity, int shot) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String name = String.format("%02d-%s.png", shot, activity.getClass().getSimpleName());
        try (FileOutputStream file = new FileOutputStream(new File(out, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
    }
}
