// Stand-in for Google Play services maps' MapView, with only the members the app calls. It draws
// a plain background and the markers as dots; a tap gives a LatLng to the map's click listener
// and a drag pans the camera, using a flat scale of 256 dp per 360 degrees at zoom 0.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final int touchSlop;
    private GoogleMap map;
    private boolean destroyed;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        markerPaint.setColor(Color.RED);
    }

    // Lifecycle calls forwarded by the activity; only onDestroy matters to the stand-in.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    /** Drops callbacks not yet delivered. */
    public void onDestroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
    }

    /** The map is created on the first call; the callback is posted to the main looper. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap(this);
        }
        final GoogleMap ready = map;
        postToMain(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(ready);
            }
        });
    }

    void postToMain(Runnable task) {
        if (!destroyed) {
            mainHandler.post(task);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int mapType = map == null ? GoogleMap.MAP_TYPE_NONE : map.getMapType();
        if (mapType == GoogleMap.MAP_TYPE_SATELLITE) {
            canvas.drawColor(Color.rgb(46, 74, 46));
        } else if (mapType == GoogleMap.MAP_TYPE_NONE) {
            canvas.drawColor(Color.rgb(238, 238, 238));
        } else {
            canvas.drawColor(Color.rgb(232, 228, 216));
        }
        if (map == null) {
            return;
        }
        CameraPosition camera = map.getCameraPosition();
        double perPixel = degreesPerPixel(camera.zoom);
        for (Marker marker : map.getMarkers()) {
            LatLng position = marker.getPosition();
            if (position == null) {
                continue;
            }
            float x = (float) (getWidth() / 2.0 + wrap(position.longitude - camera.target.longitude) / perPixel);
            float y = (float) (getHeight() / 2.0 - (position.latitude - camera.target.latitude) / perPixel);
            canvas.drawCircle(x, y, 6 * density, markerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map == null) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                lastX = x;
                lastY = y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
                    dragging = true;
                    map.cameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
                }
                if (dragging) {
                    // The point now under the finger's last position becomes the centre
                    map.setCamera(toLatLng(getWidth() / 2f + lastX - x, getHeight() / 2f + lastY - y), Float.NaN);
                    lastX = x;
                    lastY = y;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    map.performMapClick(toLatLng(x, y));
                }
                return true;
            default:
                return true;
        }
    }

    /** The point under view pixel (x, y). */
    private LatLng toLatLng(float x, float y) {
        CameraPosition camera = map.getCameraPosition();
        double perPixel = degreesPerPixel(camera.zoom);
        double latitude = camera.target.latitude - (y - getHeight() / 2.0) * perPixel;
        double longitude = camera.target.longitude + (x - getWidth() / 2.0) * perPixel;
        return new LatLng(Math.max(-90, Math.min(90, latitude)), wrap(longitude));
    }

    private double degreesPerPixel(float zoom) {
        return 360.0 / (256 * density * Math.pow(2, zoom));
    }

    /** Longitude (or longitude difference) brought into [-180, 180). */
    private static double wrap(double longitude) {
        return ((longitude + 180) % 360 + 360) % 360 - 180;
    }
}
