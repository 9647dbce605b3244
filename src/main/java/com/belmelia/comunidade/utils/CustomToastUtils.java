package com.belmelia.comunidade.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts; callable from any thread.
 */
public class CustomToastUtils {
    private static final CustomToastUtils instance = new CustomToastUtils();

    public static CustomToastUtils getInstance() {
        return instance;
    }

    public void makeToast(final Context context, final String text, final int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, duration).show();
            }
        });
    }
}
