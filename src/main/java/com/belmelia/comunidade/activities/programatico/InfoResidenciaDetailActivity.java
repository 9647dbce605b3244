/*
 * Shows residence information for the service passed as servicedata. With a network it requests
 * the data through DataComm and receives the reply in CommCall. A reply with status 200 and data
 * is cached in preferences as raw JSON and then rendered. Without a network the cached JSON is
 * parsed and rendered under the same condition. updateList fills the date, code and list views,
 * then makes touches outside text fields hide the keyboard.
 */
package com.belmelia.comunidade.activities.programatico;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.belmelia.comunidade.BuildConfig;
import com.belmelia.comunidade.R;
import com.belmelia.comunidade.connect.DataComm;
import com.belmelia.comunidade.data.request.InfoResidencia.informar.InformarRequest;
import com.belmelia.comunidade.data.response.InfoResidencia.informar.InformarResponse;
import com.belmelia.comunidade.data.response.hierarchy.Descendant;
import com.belmelia.comunidade.data.response.hierarchy.HierarchyResponse;
import com.belmelia.comunidade.listadapters.InfoResidenciaListAdapter;
import com.belmelia.comunidade.listeners.ICommFeedback;
import com.belmelia.comunidade.services.ServiceData;
import com.belmelia.comunidade.utils.ColorUtils;
import com.belmelia.comunidade.utils.CustomToastUtils;
import com.belmelia.comunidade.utils.NetworkUtils;
import com.belmelia.comunidade.utils.PreferencesUtil;
import com.belmelia.comunidade.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class InfoResidenciaDetailActivity extends Activity implements ICommFeedback {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_info_residencia_detail);

        Utils.setPageImages(this);

        Bundle extras = getIntent().getExtras();
        // The servicedata extra must be present; this screen has no fallback when it is missing.
        ServiceData serviceData = (ServiceData) extras.getSerializable("servicedata");

        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(serviceData.getTitle());
        txtTitle.setTextColor(ColorUtils.getColor(serviceData.getColor(), Color.WHITE));

        if (NetworkUtils.networkAvailable()) {
            sendInformar();
        } else {
            String informResponse = PreferencesUtil.getInfoResidenciaData(getApplicationContext());
            if (!informResponse.isEmpty()) {
                // Only a cached reply with status 200 and data is shown. Otherwise the screen
                // keeps its initial layout.
                final InformarResponse response = new Gson().fromJson(informResponse, InformarResponse.class);
                if (response.getStatus() == 200 && response.getData() != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateList(response);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void CommCall(String action, boolean success, final Object result) {
        try {
            // Only the informar action is handled, and the success flag is not read. The outcome
            // is judged by the status and data inside the JSON.
            if (action.equals("informar")) {
                final InformarResponse response = new Gson().fromJson((String) result, InformarResponse.class);
                if (response.getStatus() == 200 && response.getData() != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The raw reply string is cached so the offline path in onCreate can
                            // rebuild the same screen.
                            PreferencesUtil.setInfoResidenciaData(getApplicationContext(), (String) result);

                            updateList(response);
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Any failure, such as a result that is not a JSON string, shows the server error
            // toast on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CustomToastUtils.getInstance().makeToast(getApplicationContext(), getString(R.string.unable_comunicate_with_server), Toast.LENGTH_SHORT);
                }
            });
        }
    }

    public void onBackClick(View v) {
        onBackPressed();
    }

    private void updateList(InformarResponse response) {
        Bundle extras = getIntent().getExtras();
        ServiceData serviceData = (ServiceData) extras.getSerializable("servicedata");

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        // query_date is in seconds. The cast applies before the multiplication, so fractions are
        // dropped; for example, 12.7 becomes 12 and then 12000 ms.
        Date dateToCompare = new Date((long)Double.parseDouble(response.getQuery_date())*1000);

        TextView txtDate = findViewById(R.id.txtDate);
        TextView txtCode = findViewById(R.id.txtCode);

        txtDate.setText(sdf.format(dateToCompare));
        txtCode.setVisibility(View.VISIBLE);

        txtDate.setVisibility(View.VISIBLE);

        Date currentDate = new Date();
        // A date already past is shown in yellow, a future one in green.
        if (dateToCompare.before(currentDate)) {
            txtDate.setTextColor(Color.parseColor("#f5c542"));
        } else {
            txtDate.setTextColor(Color.parseColor("#00FF00"));
        }

        txtCode.setTextColor(ColorUtils.getColor(serviceData.getColor(), Color.WHITE));

        RecyclerView recyclerViewServices = findViewById(R.id.info_residencia_recycler_view);
        // The adapter is rebuilt on every call from the reply's data list.
        InfoResidenciaListAdapter mAdapterServices = new InfoResidenciaListAdapter(response.getData());
        RecyclerView.LayoutManager mLayoutManagerServices = new LinearLayoutManager(getApplicationContext());
        recyclerViewServices.setLayoutManager(mLayoutManagerServices);
        recyclerViewServices.setItemAnimator(new DefaultItemAnimator());
        recyclerViewServices.setAdapter(mAdapterServices);
        recyclerViewServices.setVisibility(View.VISIBLE);

        // Starts at the root layout so every view on the screen gets the keyboard listener.
        setupUI(findViewById(R.id.layout));
    }

    private void sendInformar() {
        // The arguments come from build constants, a random UUID for each request and the stored
        // device id.
        InformarRequest request = new InformarRequest(
                1,
                UUID.randomUUID().toString(),
                BuildConfig.APPLICATION_ID,
                BuildConfig.VERSION_CODE,
                PreferencesUtil.getDeviceId(getApplicationContext()));

        String hierarchyJson = PreferencesUtil.getHierarchyJson(getApplicationContext());
        // Expects stored hierarchy JSON with at least one entry. The first descendant's
        // getFidelizar value goes to DataComm, with this activity as the callback.
        HierarchyResponse response = new Gson().fromJson(hierarchyJson, HierarchyResponse.class);
        Descendant descendant = response.getHierarchies().get(0);

        DataComm.getInfoResiInformar(descendant.getFidelizar(), this, request);
    }

    ///// hide keyboard on click outside
    public void setupUI(View view) {
        // Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {
            // Returning false leaves the touch unconsumed, so the views still handle it normally.
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard();
                    return false;
                }
            });
        }

        //Si es un contendor iterar sobre todos sus controles internos
        if (view instanceof ViewGroup) {
            // The recursion reaches nested containers at any depth.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    private void hideSoftKeyboard() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager)  getSystemService(Activity.INPUT_METHOD_SERVICE);
            // The window token comes from the focused view, so without a focused view nothing is
            // hidden.
            if (inputMethodManager != null && getCurrentFocus() != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
    /////// end hide keyboard on click outside
}
