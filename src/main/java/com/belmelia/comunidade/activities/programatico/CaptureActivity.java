/*
 * Captures the device position, turns it into a mor'aqui code with a QR image, and offers to save
 * it under a name. The flow is driven by status changes. The first single fix on singleListener
 * starts a five-second sampling window, and during it onLocationChanged collects fixes. A delayed
 * task then averages them, builds the code and records it with DBHelper, and half a second later
 * it opens the naming dialog. onStop turns an unfinished window into an error, and onStart
 * searches again. The three Handlers exist only between onStart and onStop, so every delayed task
 * checks them for null.
 */
package com.belmelia.comunidade.activities.programatico;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidmads.library.qrgenearator.QRGEncoder;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.google.zxing.WriterException;
import com.belmelia.comunidade.BuildConfig;
import com.belmelia.comunidade.R;
import com.belmelia.comunidade.connect.DataComm;
import com.belmelia.comunidade.data.DBHelper;
import com.belmelia.comunidade.data.Moraqui;
import com.belmelia.comunidade.globals.Config;
import com.belmelia.comunidade.globals.Globals;
import com.belmelia.comunidade.services.ServiceData;
import com.belmelia.comunidade.utils.ColorUtils;
import com.belmelia.comunidade.utils.CustomToastUtils;
import com.belmelia.comunidade.utils.LocationUtils;
import com.belmelia.comunidade.utils.MoraquiUtils;
import com.belmelia.comunidade.utils.NetworkUtils;
import com.belmelia.comunidade.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CaptureActivity extends Activity implements LocationListener {

    /**
     * Built during field initialisation. LOCATION_TIME is declared further down, but it is a
     * constant variable, so the timer still gets 5000 ms. The timer only redraws the countdown;
     * handlerCapture ends the window.
     */
    private CountDownTimer countDownTimer = defineCountDownTimer();
    /**
     * Fixes gathered during the current window. onCaptureStart replaces it with a new list each
     * time, so a new window never mixes in older samples.
     */
    private List<Location> locations;
    /**
     * The single fix that started the window. generateMoraqui stores its latitude and longitude,
     * not the average, in the database row and on the Moraqui.
     */
    private Location firstLocation;

    /**
     * Posts the end of the sampling window. This handler and the next two are created in onStart
     * and set to null in onStop.
     */
    private Handler handlerCapture;
    /**
     * Posts the delayed search that follows a capture error.
     */
    private Handler handlerError;
    /**
     * Posts the opening of the naming dialog after a code is shown.
     */
    private Handler handlerSave;
    /**
     * One of the LOCATION_CAPTURE_* values. onLocationChanged keeps samples only while this is
     * LOCATION_CAPTURE_START. onCreate sets it to LOCATION_CAPTURE_SEARCH, as the default 0 is START.
     */
    private int mStatus;

    final int LOCATION_CAPTURE_SEARCH = -1;
    final int LOCATION_CAPTURE_START = 0;
    final int LOCATION_CAPTURE_FINISH = 1;
    final int LOCATION_CAPTURE_ERROR = 2;
    /**
     * Delay in ms before an error starts a new search.
     */
    final int LOCATION_TIME_DELAY = 3000;
    /**
     * Length in ms of the sampling window and of the countdown.
     */
    final int LOCATION_TIME = 5000;

    private Moraqui generatedMoraqui;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStatus = LOCATION_CAPTURE_SEARCH;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_capture);

        Utils.setPageImages(this);

        // A missing servicedata extra leaves serviceData null. The NullPointerException from
        // getTitle then lands in the catch below, which toasts the generic error and closes the
        // screen.
        try {
            Bundle extras = getIntent().getExtras();
            ServiceData serviceData = null;
            if (extras != null) {
                serviceData = (ServiceData) extras.getSerializable("servicedata");
            }


            TextView txtTitle = findViewById(R.id.txtTitle);
            txtTitle.setText(serviceData.getTitle());
            ColorUtils.setTitleColor(txtTitle, serviceData, "pedidos");

            // A config entry that is not default overrides the title colour set by ColorUtils. A
            // colour string that Color.parseColor rejects is logged and ignored.
            Config configTitle = null;
            if (Globals.getStructure() != null) {
                configTitle = Globals.getStructure().getConfig("pedidos.datatitle");
            }
            if (configTitle != null) {
                if (!configTitle.isDefault()) {
                    String strColorTitle = configTitle.getColorValue();
                    if (strColorTitle != null) {
                        try {
                            txtTitle.setTextColor(Color.parseColor(strColorTitle.trim()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Asks only when neither fine nor coarse access is held. The answer arrives in
            // onRequestPermissionsResult with request code GPS_REQUEST_CODE.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},BuildConfig.GPS_REQUEST_CODE);
            }

            findViewById(R.id.loadingWaitingForGPS).setVisibility(View.VISIBLE);

            findViewById(R.id.btnGoBack).setVisibility(View.VISIBLE);
        } catch (NullPointerException e) {
            e.printStackTrace();
            goBackError(null);
        }
    }

    @Override
    protected void onStart() {
        // Handlers are created fresh on each start because onStop drops the previous ones.
        handlerCapture = new Handler();
        handlerError = new Handler();
        handlerSave = new Handler();

        // A finished capture is not restarted when the activity returns, so the shown code and
        // save button stay. Without any location permission nothing starts here;
        // onRequestPermissionsResult starts it instead.
        if (mStatus != LOCATION_CAPTURE_FINISH && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            checkGPS();
        }

        super.onStart();
    }

    @Override
    protected void onStop() {
        // Pending tasks are cleared first, so a window end, retry or dialog cannot fire while the
        // activity is stopped.
        handlerError.removeCallbacksAndMessages(null);
        handlerCapture.removeCallbacksAndMessages(null);
        handlerSave.removeCallbacksAndMessages(null);
        // A pending first-fix request is dropped too. onStart asks again.
        LocationUtils.stopLocationUpdates(this, singleListener);

        // A stop in the middle of the sampling window is treated as a failed capture, and its
        // samples are abandoned. Its retry is dropped, as onStart searches again.
        if (mStatus == LOCATION_CAPTURE_START) {
            onCaptureError();
            handlerError.removeCallbacksAndMessages(null);
        }

        // With these set to null, onCaptureStart, onCaptureError and generateMoraqui post nothing.
        // Tasks already running skip their own cleanup.
        handlerError = null;
        handlerCapture = null;
        handlerSave = null;

        super.onStop();
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onBackPressed() {
        returnList();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode ==BuildConfig.GPS_REQUEST_CODE) {
            // Goes on when fine or coarse (approximate) access was granted.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                goBackError("É preciso GPS para gerar um mor'aqui.");
            } else {
                checkGPS();
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only samples inside the window are kept. Fixes that arrive during SEARCH, FINISH or
        // ERROR, including after returnList, are dropped.
        if (mStatus == LOCATION_CAPTURE_START) {
            locations.add(location);
        }
    }

    /**
     * Entry point for a button click. It takes the View and forwards to the dialog method.
     */
    public void saveMoraqui(View v) {
        saveMoraqui();
    }

    public void saveMoraqui() {
        // Nothing is saved before a capture has produced a Moraqui.
        if (generatedMoraqui == null) {
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(true);
        alert.setMessage(R.string.enter_name_to_save);


        View alertCustomView = getLayoutInflater().inflate(R.layout.dialog_name, null);
        final EditText editText = alertCustomView.findViewById(R.id.edtName);
        editText.setSingleLine();
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        alert.setView(alertCustomView);
        // No listener is given here. A click listener set on the button after show replaces the
        // default one, so a blank name keeps the dialog open with an error instead of closing it.
        alert.setPositiveButton(R.string.save, null);

        final AlertDialog dialog = alert.create();

        dialog.show();
        // getButton returns the button only once the dialog is shown, hence this order.
        Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = editText.getText().toString();
                // A name made only of spaces, such as three blanks, trims to empty and is
                // rejected.
                if (name.trim().isEmpty()) {
                    editText.setError(getString(R.string.invalid_name));
                } else {
                    // Saves, closes the dialog and returns to the list.
                    saveMoraquiToDB(name);
                    dialog.dismiss();
                    returnList();
                }
            }
        });
    }

    public void goBack(View v) {
        returnList();
    }

    private void returnList() {
        // Marking ERROR first makes onLocationChanged ignore any fix still in flight while updates
        // and pending tasks are stopped.
        mStatus = LOCATION_CAPTURE_ERROR;

        countDownTimer.cancel();
        LocationUtils.stopLocationUpdates(this, this);
        LocationUtils.stopLocationUpdates(this, singleListener);
        if (handlerCapture != null) {
            handlerCapture.removeCallbacksAndMessages(null);
        }

        // Passes the same servicedata back so MoraquiListActivity opens for the same service.
        // finish keeps this screen off the back stack.
        Bundle extras = getIntent().getExtras();
        ServiceData serviceData = null;
        if (extras != null) {
            serviceData = (ServiceData) extras.getSerializable("servicedata");
        }
        Intent returnIntent = new Intent(this, MoraquiListActivity.class);
        returnIntent.putExtra("servicedata", serviceData);
        startActivity(returnIntent);
        finish();
    }

    private void saveMoraquiToDB(String name) {
        // Adds the chosen name and save time to the row already written by generateMoraqui, then
        // updates that row through its id.
        generatedMoraqui.setLabel(name);
        generatedMoraqui.setDateSave(System.currentTimeMillis());

        DBHelper.get().updateMoraqui(generatedMoraqui);

        // When online, the Moraqui is sent at once. When offline, Gson serialises it and
        // saveWebservice stores it under the action name savemoraqui with the current time.
        if (NetworkUtils.networkAvailable()) {
            DataComm.saveMoraqui(null, generatedMoraqui);
        } else {
            long transactionDate = System.currentTimeMillis();
            Gson gson = new Gson();
            String dataRequest = gson.toJson(generatedMoraqui);
            DBHelper.get().saveWebservice("savemoraqui", dataRequest, transactionDate);
        }
    }

    private void checkGPS() {
        // enable location
        if (!LocationUtils.isLocationActive() || !LocationUtils.isGPSProviderActive(this)) {
            startLocationService();
        }

        // Returns to SEARCH so samples are ignored until the first fix opens a new window.
        mStatus = LOCATION_CAPTURE_SEARCH;
        LocationUtils.startLocationSingleUpdate(this, singleListener);
    }

    /**
     * showImage chooses between the active and inactive location icons.
     */
    private void setGpsParameters(boolean showImage) {
        ImageView imgGpsStatus = findViewById(R.id.location_status);
        imgGpsStatus.setImageResource(showImage ? R.drawable.ic_location_active : R.drawable.ic_location_inactive);
    }

    private void startLocationService() {
        // Prompts only when location services are off. The dialog cannot be cancelled, so the user
        // must either open settings or leave with the GPS error.
        if (!Utils.isLocationEnabled(this)) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(R.string.msg_no_gps);
            alertDialog.setPositiveButton(R.string.button_gps_turn_on, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });

            alertDialog.setNegativeButton(R.string.button_gps_no_turn_on, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    goBackError("É preciso GPS para gerar um mor'aqui.");
                }
            });
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    private void goBackError(String customError) {
        // A null message means the generic error string is shown.
        CustomToastUtils.getInstance().makeToast(getApplicationContext(), customError == null ? getString(R.string.error_found_call_entity) : customError, Toast.LENGTH_SHORT);
        finish();
    }

    private void startCapture() {
        // Without either location permission no updates are requested. The window then ends with
        // no samples, and generateMoraqui shows the not-found toast.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        LocationUtils.startLocationUpdates(CaptureActivity.this, this);
    }

    /**
     * Plain arithmetic mean of latitude and longitude. For example, latitudes -8.80 and -8.82 give
     * -8.81. An empty list gives null.
     */
    private Location getLocationsAverage(List<Location> locations) {
        if (locations.isEmpty()) return null;
        double lat = 0.0;
        double lon = 0.0;
        double tempLat = 0.0;
        double tempLon = 0.0;

        Location coordinates = new Location("GPS");

        Iterator<Location> iter = locations.iterator();
        while (iter.hasNext()) {
            Location location = iter.next();
            tempLat += location.getLatitude();
            tempLon += location.getLongitude();

            // The sums are divided once, after the last element has been added. lat and lon start
            // at zero, so += simply stores the mean.
            if (!iter.hasNext()) {
                lat += tempLat/locations.size();
                lon += tempLon/locations.size();
            }
        }

        coordinates.setLatitude(lat);
        coordinates.setLongitude(lon);

        return coordinates;
    }

    private void onCaptureStart() {
        // The status, a fresh sample list, the countdown, continuous updates and the end task are
        // set up together. The end task runs LOCATION_TIME ms later.
        mStatus = LOCATION_CAPTURE_START;
        locations = new ArrayList<>();

        countDownTimer.start();
        startCapture();

        if (handlerCapture != null) {
            handlerCapture.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onCaptureFinish();

                    if (handlerCapture != null) {
                        handlerCapture.removeCallbacksAndMessages(null);
                    }
                }
            }, LOCATION_TIME);
        }

        // Hides the save button of any earlier result while sampling runs.
        findViewById(R.id.btnSaveCode).setVisibility(View.GONE);
    }

    private void onCaptureFinish() {
        // FINISH stops sampling and keeps onStart from restarting the search.
        mStatus = LOCATION_CAPTURE_FINISH;
        countDownTimer.cancel();
        LocationUtils.stopLocationUpdates(this, this);

        // This is null when no fix arrived during the window.
        Location averageLocation = getLocationsAverage(locations);

        generatedMoraqui = new Moraqui();
        generateMoraqui(averageLocation);
    }

    private void generateMoraqui(Location location) {
        if (location == null) {
            CustomToastUtils.getInstance().makeToast(getApplicationContext(), "coordenadas ainda não encontradas", Toast.LENGTH_SHORT);
            return;
        }

        // Longitude is passed before latitude. A result of OUT_OF_BOUNDS is handled separately
        // below.
        String moraqui = MoraquiUtils.generateMoraqui(location.getLongitude(), location.getLatitude(), 9, null);

        TextView txtCode = findViewById(R.id.txtMoraquiCode);
        ImageView imgQR = findViewById(R.id.imgMoraquiQR);

        generateQRCode(moraqui, imgQR);
        txtCode.setText(moraqui);
        txtCode.setTextColor(Color.WHITE);
        txtCode.setVisibility(View.VISIBLE);

        findViewById(R.id.txtCountdown).setVisibility(View.GONE);
        findViewById(R.id.txtMoraquiText).setVisibility(View.GONE);
        // An out-of-bounds result shows only a message in place of the code. No QR image is drawn,
        // no database row is written and no save button appears.
        if (moraqui.equals("OUT_OF_BOUNDS")) {
            txtCode.setText(getString(R.string.exclu_terr_ango));
            txtCode.setTextSize(18);
            return;
        }

        long transactionDate = System.currentTimeMillis();
        // The row is created now, before naming. Its id becomes the Moraqui id that
        // saveMoraquiToDB later uses to add the label.
        long rowId = DBHelper.get().saveMoraqui(moraqui, String.valueOf(firstLocation.getLatitude()), String.valueOf(firstLocation.getLongitude()), transactionDate);

        generatedMoraqui = new Moraqui();
        generatedMoraqui.setId(String.valueOf(rowId));
        generatedMoraqui.setDateCreation(transactionDate);
        generatedMoraqui.setCode(moraqui);
        generatedMoraqui.setOrder(0);
        generatedMoraqui.setLatitude(firstLocation.getLatitude());
        generatedMoraqui.setLongitude(firstLocation.getLongitude());

        View btnSave = findViewById(R.id.btnSaveCode);
        btnSave.setVisibility(View.VISIBLE);

        // Opens the naming dialog 500 ms after the code is shown. This is skipped if onStop has
        // already run.
        if (handlerSave != null) {
            handlerSave.postDelayed(new Runnable() {
                @Override
                public void run() {
                    saveMoraqui();
                    if (handlerSave != null) {
                        handlerSave.removeCallbacksAndMessages(null);
                    }

                }
            }, 500);

        }
    }

    /**
     * Waits for one fix. The first update stops this listener, records firstLocation, hides the
     * waiting indicator and starts the sampling window.
     */
    private LocationListener singleListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            firstLocation = location;
            LocationUtils.stopLocationUpdates(CaptureActivity.this, singleListener);

            // enable gps
            setGpsParameters(true);
            findViewById(R.id.loadingWaitingForGPS).setVisibility(View.GONE);

            onCaptureStart();
        }

        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    private void generateQRCode(String moraqui, ImageView imgQR) {
        try {
            // No QR image is made for an out-of-bounds result, and the image view is left as it
            // was.
            if (moraqui.equals("OUT_OF_BOUNDS")) {
                return;
            }

            Bitmap bitmap;
            // Encodes the code as plain text with dimension 100. A WriterException hides the
            // image.
            QRGEncoder qrgEncoder = new QRGEncoder(moraqui, null, "TEXT_TYPE", 100);

            bitmap = qrgEncoder.encodeAsBitmap();
            imgQR.setImageBitmap(bitmap);
            imgQR.setVisibility(View.VISIBLE);
        } catch (WriterException e) {
            e.printStackTrace();
            imgQR.setVisibility(View.GONE);
        }
    }

    private void onCaptureError() {
        // Sets ERROR, stops both listeners and the window-end task, shows ERROR in the countdown
        // and schedules checkGPS after LOCATION_TIME_DELAY.
        mStatus = LOCATION_CAPTURE_ERROR;
        countDownTimer.cancel();
        LocationUtils.stopLocationUpdates(this, this);
        LocationUtils.stopLocationUpdates(this, singleListener);

        TextView txtCountdown = findViewById(R.id.txtCountdown);
        txtCountdown.setText("ERROR");
        txtCountdown.setTextColor(Color.WHITE);

        findViewById(R.id.txtMoraquiText).setVisibility(View.VISIBLE);

        if (handlerCapture != null) {
            handlerCapture.removeCallbacksAndMessages(null);
        }

        if (handlerError != null) {
            handlerError.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkGPS();
                    if (handlerError != null) {
                        handlerError.removeCallbacksAndMessages(null);
                    }
                }
            }, LOCATION_TIME_DELAY);
        }

        findViewById(R.id.btnSaveCode).setVisibility(View.GONE);
    }

    private CountDownTimer defineCountDownTimer() {
        return new CountDownTimer(LOCATION_TIME, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                TextView txtCountdown = findViewById(R.id.txtCountdown);
                // Shows whole seconds rounded up. For example, 4900 ms left gives 5, and 999 ms
                // left gives 1.
                txtCountdown.setText(String.format(Locale.getDefault(),"%d", (millisUntilFinished / 1000) + 1));
                txtCountdown.setTextColor(Color.WHITE);
                txtCountdown.setVisibility(View.VISIBLE);

                TextView txtMoraqui = findViewById(R.id.txtMoraquiText);
                txtMoraqui.setTextColor(Color.WHITE);
                txtMoraqui.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish() {
            }
        };
    }
}
