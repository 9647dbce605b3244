/*
 * Collects the voter group, identity card number, voter number and birth date, prefilling them
 * from the saved residence JSON, and sends them as a FidelizarRequest to the endpoint named by the
 * first hierarchy entry. The birth date is kept in the date view's tag as seconds since the epoch
 * at midnight UTC. Both the saved request and the date picker set it, and onSendClick reads it
 * back. CommCall handles the "fidelizar" reply: a non-empty token saves the request as the new
 * residence JSON and opens InfoResidenciaValidarActivity with the token and validade, and a
 * missing token shows a dialog listing what was sent.
 */
package com.belmelia.comunidade.activities.programatico;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.belmelia.comunidade.BuildConfig;
import com.belmelia.comunidade.R;
import com.belmelia.comunidade.connect.DataComm;
import com.belmelia.comunidade.data.request.InfoResidencia.fidelizar.FidelizarRequest;
import com.belmelia.comunidade.data.response.InfoResidencia.fidelizar.FidelizarResponse;
import com.belmelia.comunidade.data.response.hierarchy.Descendant;
import com.belmelia.comunidade.data.response.hierarchy.HierarchyResponse;
import com.belmelia.comunidade.listeners.ICommFeedback;
import com.belmelia.comunidade.services.ServiceData;
import com.belmelia.comunidade.utils.ColorUtils;
import com.belmelia.comunidade.utils.CustomToastUtils;
import com.belmelia.comunidade.utils.PreferencesUtil;
import com.belmelia.comunidade.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public class InfoResidenciaFidelizarActivity extends Activity implements ICommFeedback {
    private EditText groupEdt;
    private EditText biEdt;
    private EditText eleitorEdt;
    /**
     * Shows the birth date as dd-MM-yyyy, while its tag holds the same date as a long count of
     * seconds, which is the value actually sent.
     */
    private TextView dateEdt;

    /**
     * Set by sendFidelizar and read later by CommCall and showServerError, so those two rely on a
     * send having happened first.
     */
    private FidelizarRequest fidelizarRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_info_residencia_fidelizar);
        Utils.setPageImages(this);

        Bundle extras = getIntent().getExtras();
        // The caller must supply a "servicedata" extra; without extras or that key the title setup
        // below throws.
        ServiceData serviceData = (ServiceData) extras.getSerializable("servicedata");
        TextView txtTitulo = findViewById(R.id.txtTitle);
        txtTitulo.setText(serviceData.getTitle());
        txtTitulo.setTextColor(ColorUtils.getColor(serviceData.getColor(), Color.WHITE));

        groupEdt = findViewById(R.id.edtGrupo);
        biEdt = findViewById(R.id.edtBI);
        eleitorEdt = findViewById(R.id.edtEleitor);
        dateEdt = findViewById(R.id.edtData);

        String prefJson = PreferencesUtil.getUserResidenciaJson(getApplicationContext());
        // Must run after the four input fields are bound, because setForm writes into them.
        setForm(prefJson);
    }

    @Override
    public void CommCall(String action, boolean success, Object data) {
        try {
            if (action.equals("fidelizar")) {
                FidelizarResponse fidelizarResponse = new Gson().fromJson((String) data, FidelizarResponse.class);
                // A null or empty token counts as rejection, so the dialog echoing the submitted
                // values is shown instead of moving on.
                if (fidelizarResponse.getToken() != null && !fidelizarResponse.getToken().isEmpty()) {
                    // Saving the request that just succeeded is what lets setForm prefill this
                    // form next time and the validation screen display the submitted data.
                    String json = new Gson().toJson(fidelizarRequest, FidelizarRequest.class);
                    PreferencesUtil.setUserResidenciaJson(getApplicationContext(), json);
                    Bundle extras = getIntent().getExtras();
                    ServiceData serviceData = (ServiceData) extras.getSerializable("servicedata");
                    Intent myIntent = new Intent(this, InfoResidenciaValidarActivity.class);
                    myIntent.putExtra("servicedata", serviceData);
                    myIntent.putExtra("token", fidelizarResponse.getToken());
                    myIntent.putExtra("validade", fidelizarResponse.getValidade());
                    startActivity(myIntent);
                    // Finishing removes the form from the back stack, so back from validation does
                    // not return here.
                    finish();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showServerError();
                        }
                    });
                }
            }
        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CustomToastUtils.getInstance().makeToast(getApplicationContext(), getString(R.string.unable_comunicate_with_server), Toast.LENGTH_SHORT);
                }
            });
        }
    }

    private void sendFidelizar(String grupoEleitor, String bi, String eleitor, long dataNascimento) {
        // Milliseconds divided by 1000 give seconds, e.g. 1700000000123 ms becomes 1700000000.
        long unixTime = new Date().getTime() / 1000L;
        // Each call builds a new request with a fresh random UUID string, the device id,
        // application id, version code and the current time in seconds. A resend from this screen
        // therefore never reuses the previous request.
        fidelizarRequest = new FidelizarRequest(
                1,
                UUID.randomUUID().toString(),
                dataNascimento,
                bi,
                grupoEleitor,
                eleitor,
                PreferencesUtil.getDeviceId(getApplicationContext()),
                BuildConfig.APPLICATION_ID,
                BuildConfig.VERSION_CODE,
                unixTime
        );
        Gson gson = new Gson();
        String prefJson = PreferencesUtil.getHierarchyJson(getApplicationContext());
        HierarchyResponse response = gson.fromJson(prefJson, HierarchyResponse.class);
        // Only the first hierarchy entry is used. A missing hierarchy JSON yields a null response
        // from Gson, and an empty list fails here, both before anything is sent.
        Descendant descendant = response.getHierarchies().get(0);
        // The reply is expected back in CommCall under the "fidelizar" action.
        DataComm.getInfoResiFidelizar(descendant.getFidelizar(), this, fidelizarRequest);
    }

    public void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * A birth date is always required, plus either the identity card number alone or both the
     * group and voter numbers. For example, with a date, an empty card field, group "12" and an
     * empty voter number, the field error is shown. Every value is uppercased, and empty ones are
     * sent as "".
     */
    public void onSendClick(View view) {
        if (dateEdt.getText().length() > 0) {
            if (biEdt.getText().length() > 0) {
                sendFidelizar(
                        groupEdt.getText().toString().toUpperCase(),
                        biEdt.getText().toString().toUpperCase(),
                        eleitorEdt.getText().toString().toUpperCase(),
                        (long) dateEdt.getTag()
                );
            } else if (groupEdt.getText().length() > 0 && eleitorEdt.getText().length() > 0) {
                sendFidelizar(
                        groupEdt.getText().toString().toUpperCase(),
                        biEdt.getText().toString().toUpperCase(),
                        eleitorEdt.getText().toString().toUpperCase(),
                        (long) dateEdt.getTag()
                );
            } else {
                showFieldError();
            }
        } else {
            showFieldError();
        }
    }

    /**
     * Colours the labels, prefills from the saved request and wires the date picker. The formatter
     * is shared with the picker callback so both render dates the same way.
     */
    private void setForm(String prefJson) {
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy");
        // Formatting in UTC matches how dates are stored at midnight UTC, so 946684800 seconds
        // shows as 01-01-2000 whatever the device time zone is.
        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT-0:00"));
        TextView txtGrupo = findViewById(R.id.txtGrupo);
        TextView txtBI = findViewById(R.id.txtBI);
        TextView txtEleitor = findViewById(R.id.txtEleitor);
        TextView txtData = findViewById(R.id.txtData);
        TextView txtMatText1 = findViewById(R.id.matText1);
        TextView txtMatText2 = findViewById(R.id.matText2);
        Bundle extras = getIntent().getExtras();
        ServiceData serviceData = (ServiceData) extras.getSerializable("servicedata");
        txtGrupo.setTextColor(ColorUtils.getColor(serviceData.getColor(), Color.WHITE));
        txtBI.setTextColor(ColorUtils.getColor(serviceData.getColor(), Color.WHITE));
        txtEleitor.setTextColor(ColorUtils.getColor(serviceData.getColor(), Color.WHITE));
        txtData.setTextColor(ColorUtils.getColor(serviceData.getColor(), Color.WHITE));
        txtMatText1.setTextColor(ColorUtils.getColor(serviceData.getColor(), Color.WHITE));
        txtMatText2.setTextColor(ColorUtils.getColor(serviceData.getColor(), Color.WHITE));
        // Gson returns null for a null or empty string, so on first use nothing is prefilled and
        // the date tag stays null.
        FidelizarRequest fidelizar = new Gson().fromJson(prefJson, FidelizarRequest.class);
        if (fidelizar != null) {
            groupEdt.setText(fidelizar.getNumeroGrupo());
            biEdt.setText(fidelizar.getBilheteIdentidade());
            eleitorEdt.setText(fidelizar.getNumeroEleitor());
            // The stored value is in seconds, and Date needs milliseconds.
            Date date = new Date((fidelizar.getDataNascimento()) * 1000L);
            dateEdt.setText(dateFormatter.format(date));
            // The tag keeps the raw seconds for onSendClick and for positioning the picker.
            dateEdt.setTag(fidelizar.getDataNascimento());
        }
        dateEdt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The picker opens on the stored date if there is one, otherwise on today's date
                // in UTC.
                Date dt = null;
                if (dateEdt.getTag() != null) {
                    // the tag holds the date in seconds
                    dt = new Date((long) dateEdt.getTag() * 1000L);
                }
                final TimeZone TZ = TimeZone.getTimeZone("GMT-0:00");
                final Calendar c = Calendar.getInstance(TZ);
                if (dt != null) {
                    try {
                        c.setTime(dt);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                // DatePickerDialog months are zero-based like Calendar.MONTH, so the values pass
                // through unchanged.
                DatePickerDialog mDatePicker = new DatePickerDialog(InfoResidenciaFidelizarActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday) {
                        Calendar mCalendar = Calendar.getInstance(TZ);
                        // Clearing the time fields makes the stored value midnight UTC. Choosing
                        // 15 March 1990 gives 637459200 seconds.
                        mCalendar.set(Calendar.MILLISECOND, 0);
                        mCalendar.set(Calendar.SECOND, 0);
                        mCalendar.set(Calendar.MINUTE, 0);
                        mCalendar.set(Calendar.HOUR_OF_DAY, 0);
                        mCalendar.set(selectedyear, selectedmonth, selectedday);
                        ((TextView) view).setText(dateFormatter.format(mCalendar.getTime()));
                        // Dividing by 1000 stores seconds, the unit that setForm, sendFidelizar
                        // and showServerError all expect.
                        view.setTag(mCalendar.getTime().getTime() / 1000L);
                    }
                }, year, month, day);
                mDatePicker.show();
            }
        });

        setupUI(findViewById(R.id.layout));
    }

    /**
     * Walks the view tree depth-first and attaches a keyboard-hiding touch listener to every view
     * except EditTexts, so tapping outside a field dismisses the keyboard.
     */
    public void setupUI(View view) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard();
                    // Returning false leaves the touch unconsumed, so buttons and the date view
                    // still get their clicks.
                    return false;
                }
            });
        }

        // If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * Hides the keyboard only when some view has focus, because the window token is taken from
     * that view.
     */
    private void hideSoftKeyboard() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

            if (inputMethodManager != null) {
                if (getCurrentFocus() != null) {
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }
        } catch (NullPointerException nullPointerException) {
            nullPointerException.printStackTrace();
        }
    }

    private void showFieldError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Existem campos que não estão corretamente preenchidos.");
        builder.setPositiveButton("Ok", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Rebuilds the submitted values from fidelizarRequest. Text fields appear only when non-empty,
     * while the birth date is always shown, formatted in UTC like the form.
     */
    private void showServerError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = View.inflate(InfoResidenciaFidelizarActivity.this, R.layout.alertdialog_fidelizar_erro, null);
        TextView txtBI = layout.findViewById(R.id.txtBI);
        TextView txtGrupo = layout.findViewById(R.id.txtGrupo);
        TextView txtEleitor = layout.findViewById(R.id.txtEleitor);
        TextView txtData = layout.findViewById(R.id.txtData);
        if (fidelizarRequest.getBilheteIdentidade() != null && !fidelizarRequest.getBilheteIdentidade().isEmpty()) {
            txtBI.setText("Bilhete de Identidade: " + fidelizarRequest.getBilheteIdentidade());
            txtBI.setVisibility(View.VISIBLE);
        }
        if (fidelizarRequest.getNumeroGrupo() != null && !fidelizarRequest.getNumeroGrupo().isEmpty()) {
            txtGrupo.setText("Grupo de Eleitor: " + fidelizarRequest.getNumeroGrupo());
            txtGrupo.setVisibility(View.VISIBLE);
        }
        if (fidelizarRequest.getNumeroEleitor() != null && !fidelizarRequest.getNumeroEleitor().isEmpty()) {
            txtEleitor.setText("Número de Eleitor: " + fidelizarRequest.getNumeroEleitor());
            txtEleitor.setVisibility(View.VISIBLE);
        }
        Date date = new Date((fidelizarRequest.getDataNascimento()) * 1000L);
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy");
        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT-0:00"));
        txtData.setText("Data de Nascimento: " + dateFormatter.format(date));
        txtData.setVisibility(View.VISIBLE);
        builder.setPositiveButton("CORRIGIR OS DADOS", null);
        builder.setView(layout);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
