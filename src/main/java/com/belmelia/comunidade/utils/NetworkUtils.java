/*
 * Connectivity helpers. networkAvailable tests reachability: on API 26 and later it pings a host
 * read from preferences, and before that it reads the state of the active network.
 * haveNetworkConnection reports whether any Wi-Fi or mobile network is connected.
 * setNetworkCallback asks WorkManager to run NetworkJob once a network is connected.
 * showNoNetworkDialog keeps at most one no-network dialog on screen, tracked through the static
 * alert field.
 */
package com.belmelia.comunidade.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.belmelia.comunidade.application.App;
import com.belmelia.comunidade.job.NetworkJob;

import java.util.concurrent.TimeUnit;

public class NetworkUtils {
    /**
     * Non-null while the dialog is showing, which stops a second one from being built. Both
     * buttons set it back to null.
     */
    private static AlertDialog alert;

    public static boolean networkAvailable() {
        boolean isOnline = false;
        // Process.waitFor with a timeout is available only from API 26, which is why the ping path
        // is version-gated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // The calling thread can block for up to a second while waiting for the ping.
                Process process = Runtime.getRuntime().exec("ping -c 1 " + PreferencesUtil.getPingHost(App.getAppContext()));
                // A ping still running after one second counts as offline. Because &&
                // short-circuits, exitValue is read only after the process has ended. Any
                // exception, including a missing ping binary or an interrupt, leaves isOnline
                // false.
                isOnline = process.waitFor(1, TimeUnit.SECONDS) && process.exitValue() == 0;
                // Ends a ping still running and closes its streams.
                process.destroy();
            } catch (Exception ignored) {
            }
        } else {
            // On older versions, a null active network or one that is not both connected and
            // available is reported as offline.
            ConnectivityManager connectivityManager = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null) // connected to the internet
                if (activeNetwork.isConnected() && activeNetwork.isAvailable()) isOnline = true;
        }
        return isOnline;
    }

    public static boolean haveNetworkConnection(Context context) {
        boolean wifi = false;
        boolean mobile = false;

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            for (NetworkInfo ni : netInfo) {
                // Type names are compared ignoring case, and network types other than WIFI and
                // MOBILE never count.
                if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                    if (ni.isConnected())
                        wifi = true;
                if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (ni.isConnected())
                        mobile = true;
            }
        }
        return wifi || mobile;

    }

    /**
     * Each call enqueues a new one-shot request. WorkManager holds it until the CONNECTED
     * constraint is met and then runs NetworkJob once.
     */
    public static void setNetworkCallback(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(NetworkJob.class)
                .setConstraints(constraints)
                .build();

        WorkManager.getInstance(context).enqueue(workRequest);
    }

    @Deprecated
    public static void showNoNetworkDialog(final Activity activity) {
        if (alert == null) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);

            alertBuilder.setMessage("A aplicação precisa de ligação à internet para funcionar correctamente.")
                    .setCancelable(false)
                    .setPositiveButton("Ir para as definições", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            // The settings screen opens first, then the dialog is dismissed and
                            // the field is cleared so a later call can show a fresh dialog.
                            activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                            alert.dismiss();
                            alert = null;
                        }
                    })
                    .setNegativeButton("Sair", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closes the calling activity as well as the dialog.
                            activity.finish();
                            alert.dismiss();
                            alert = null;
                        }
                    });
            alert = alertBuilder.create();
            alert.show();

            // AlertDialog creates its buttons only in show(), so the text colour can be set only
            // after that call.
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
        }
    }
}
