/*
 * Accepts the numeric SMS code after a fidelizar request, using the token and validade handed over
 * by the form screen and the saved residence request to show what was submitted. onSendClick sends
 * a ValidarRequest carrying the token, and CommCall on a "validar" status of 200 opens
 * InfoResidenciaDetailActivity. Any other validation status counts as a failure, and the third
 * failure sends the user back to the form. onResend sends the saved request again, and a
 * "fidelizar" reply with status 200 replaces the token so later validations use it. onFixData
 * returns to the form without validating.
 */
package com.belmelia.comunidade.activities.programatico;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.google.gson.Gson;
import com.belmelia.comunidade.BuildConfig;
import com.belmelia.comunidade.R;
import com.belmelia.comunidade.connect.DataComm;
import com.belmelia.comunidade.data.request.InfoResidencia.fidelizar.FidelizarRequest;
import com.belmelia.comunidade.data.request.InfoResidencia.validar.ValidarRequest;
import com.belmelia.comunidade.data.response.InfoResidencia.fidelizar.FidelizarResponse;
import com.belmelia.comunidade.data.response.InfoResidencia.validar.ValidarResponse;
import com.belmelia.comunidade.data.response.hierarchy.Descendant;
import com.belmelia.comunidade.data.response.hierarchy.HierarchyResponse;
import com.belmelia.comunidade.listeners.ICommFeedback;
import com.belmelia.comunidade.services.ServiceData;
import com.belmelia.comunidade.utils.ColorUtils;
import com.belmelia.comunidade.utils.CustomToastUtils;
import com.belmelia.comunidade.utils.PreferencesUtil;
import com.belmelia.comunidade.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public class InfoResidenciaValidarActivity extends Activity implements ICommFeedback {
    private EditText codeEdt;
    /**
     * Counts rejected codes for this screen instance only. A resend does not reset it, and leaving
     * for the form discards it.
     */
    private int errorCount = 0;
    /**
     * Minutes shown in the resend hint and the invalid-code message.
     */
    private int validade = 0;
    /**
     * Sent with every ValidarRequest. It starts as the intent extra and is replaced after a
     * successful resend.
     */
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_info_residencia_validar);
        Utils.setPageImages(this);

        Bundle extras = getIntent().getExtras();
        ServiceData serviceData = (ServiceData) extras.getSerializable("servicedata");
        TextView txtTitulo = findViewById(R.id.txtTitle);
        txtTitulo.setText(serviceData.getTitle());
        txtTitulo.setTextColor(ColorUtils.getColor(serviceData.getColor(), Color.WHITE));

        codeEdt = findViewById(R.id.edtCode);

        errorCount = 0;
        // Validity falls back to 10 minutes when the extra is missing. It is only used in the
        // resend hint and invalid-code texts.
        validade = extras.getInt("validade", 10);
        // Defaults to an empty string if the form screen passed no token.
        token = extras.getString("token", "");
        // Runs after validade is read, because the resend hint text includes it.
        prepareUI(serviceData);

        setupUI(findViewById(R.id.layout));
    }

    private void prepareUI(ServiceData serviceData) {
        String prefJson = PreferencesUtil.getUserResidenciaJson(getApplicationContext());
        // Relies on the form screen having saved the request before navigating here; if nothing
        // was saved, Gson returns null and the getters below throw.
        FidelizarRequest fidelizar = new Gson().fromJson(prefJson, FidelizarRequest.class);

        TextView txtBI = findViewById(R.id.txtBI);
        TextView txtGrupo = findViewById(R.id.txtGrupo);
        TextView txtEleitor = findViewById(R.id.txtEleitor);
        TextView txtData = findViewById(R.id.txtData);
        TextView txtSMS = findViewById(R.id.txtSMS);
        TextView txtCode = findViewById(R.id.txtCode);
        TextView txtResend = findViewById(R.id.txtResend);
        TextView txtIdentificacao = findViewById(R.id.txtIdentificacao);
        TextView txtCorrigir = findViewById(R.id.txtCorrigir);
        txtResend.setText("Se não recebeu o código em menos de " + validade + " minutos, pode carregar aqui para enviar um novo código de SMS:");
        txtSMS.setTextColor(ColorUtils.getColor(serviceData.getColor(), Color.WHITE));
        txtCode.setTextColor(ColorUtils.getColor(serviceData.getColor(), Color.WHITE));
        txtResend.setTextColor(ColorUtils.getColor(serviceData.getColor(), Color.WHITE));
        txtIdentificacao.setTextColor(ColorUtils.getColor(serviceData.getColor(), Color.WHITE));
        txtCorrigir.setTextColor(ColorUtils.getColor(serviceData.getColor(), Color.WHITE));
        if (fidelizar.getBilheteIdentidade() != null && !fidelizar.getBilheteIdentidade().isEmpty()) {
            txtBI.setText("Bilhete de Identidade: " + fidelizar.getBilheteIdentidade());
            txtBI.setVisibility(View.VISIBLE);
            txtBI.setTextColor(ColorUtils.getColor(serviceData.getColor(), Color.WHITE));
        }
        if (fidelizar.getNumeroGrupo() != null && !fidelizar.getNumeroGrupo().isEmpty()) {
            txtGrupo.setText("Grupo de Eleitor: " + fidelizar.getNumeroGrupo());
            txtGrupo.setVisibility(View.VISIBLE);
            txtGrupo.setTextColor(ColorUtils.getColor(serviceData.getColor(), Color.WHITE));
        }
        if (fidelizar.getNumeroEleitor() != null && !fidelizar.getNumeroEleitor().isEmpty()) {
            txtEleitor.setText("Número de Eleitor: " + fidelizar.getNumeroEleitor());
            txtEleitor.setVisibility(View.VISIBLE);
            txtEleitor.setTextColor(ColorUtils.getColor(serviceData.getColor(), Color.WHITE));
        }
        // Seconds are converted to milliseconds and formatted in UTC, so the date matches what the
        // form displayed.
        Date date = new Date((fidelizar.getDataNascimento()) * 1000L);
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy");
        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT-0:00"));
        txtData.setText("Data de Nascimento: " + dateFormatter.format(date));
        txtData.setVisibility(View.VISIBLE);
        txtData.setTextColor(ColorUtils.getColor(serviceData.getColor(), Color.WHITE));
    }

    @Override
    public void CommCall(String action, boolean success, Object data) {
        try {
            if (action.equals("validar")) {
                ValidarResponse validarResponse = new Gson().fromJson((String) data, ValidarResponse.class);
                // Only status 200 counts as a valid code; any other status is a failed attempt.
                if (validarResponse.getStatus() == 200) {
                    Bundle extras = getIntent().getExtras();
                    ServiceData serviceData = (ServiceData) extras.getSerializable("servicedata");
                    Intent myIntent = new Intent(this, InfoResidenciaDetailActivity.class);
                    myIntent.putExtra("servicedata", serviceData);
                    startActivity(myIntent);
                    finish();
                } else {
                    // Failures one and two show the invalid-code dialog with 2 and then 1 attempts
                    // left. The third shows the limit dialog, which returns to the form.
                    errorCount++;
                    if (errorCount >= 3) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showValidarError();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showInvalidCodeError();
                            }
                        });
                    }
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
        // Handles the reply to onResend, which goes through the same "fidelizar" action as the
        // form screen.
        try {
            if (action.equals("fidelizar")) {
                FidelizarResponse fidelizarResponse = new Gson().fromJson((String) data, FidelizarResponse.class);
                if (fidelizarResponse.getStatus() == 200) {
                    // The new token replaces the old one, so the next sendValidar uses it, while
                    // errorCount is left unchanged.
                    token = fidelizarResponse.getToken();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CustomToastUtils.getInstance().makeToast(getApplicationContext(), "SMS reenviado.", Toast.LENGTH_SHORT);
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

    public void onBackClick(View view) {
        onBackPressed();
    }

    public void onResend(View view) {
        sendFidelizar();
    }

    public void onSendClick(View view) {
        if (codeEdt.getText().length() > 0) {
            // Non-empty text is parsed as an int before sending; empty input shows the field error
            // instead.
            sendValidar(Integer.parseInt(codeEdt.getText().toString()));
        } else {
            showFieldError();
        }
    }

    public void onFixData(View view) {
        goToFidelizar();
    }

    /**
     * Passes only servicedata, since the form prefills itself from the saved JSON. Finishing drops
     * this screen and its error count.
     */
    public void goToFidelizar() {
        Bundle extras = getIntent().getExtras();
        ServiceData serviceData = (ServiceData) extras.getSerializable("servicedata");
        Intent myIntent = new Intent(this, InfoResidenciaFidelizarActivity.class);
        myIntent.putExtra("servicedata", serviceData);
        startActivity(myIntent);
        finish();
    }

    /**
     * Posts to the same endpoint field as fidelizar, taken from the first hierarchy entry, and the
     * reply is handled under "validar".
     */
    private void sendValidar(int code) {
        ValidarRequest validarRequest = new ValidarRequest(
                1,
                UUID.randomUUID().toString(),
                token,
                code,
                BuildConfig.APPLICATION_ID,
                BuildConfig.VERSION_CODE,
                PreferencesUtil.getDeviceId(getApplicationContext())
        );
        Gson gson = new Gson();
        String prefJson = PreferencesUtil.getHierarchyJson(getApplicationContext());
        HierarchyResponse response = gson.fromJson(prefJson, HierarchyResponse.class);
        Descendant descendant = response.getHierarchies().get(0);
        DataComm.getInfoResiValidar(descendant.getFidelizar(), this, validarRequest);
    }

    /**
     * Resends the saved request unchanged, including the UUID and timestamp it was built with on
     * the form screen.
     */
    private void sendFidelizar() {
        String prefJson = PreferencesUtil.getUserResidenciaJson(getApplicationContext());
        FidelizarRequest fidelizar = new Gson().fromJson(prefJson, FidelizarRequest.class);
        Gson gson = new Gson();
        String prefJson2 = PreferencesUtil.getHierarchyJson(getApplicationContext());
        HierarchyResponse response = gson.fromJson(prefJson2, HierarchyResponse.class);
        Descendant descendant = response.getHierarchies().get(0);
        DataComm.getInfoResiFidelizar(descendant.getFidelizar(), this, fidelizar);
    }

    /**
     * Recursively gives every non-EditText view a touch listener that hides the keyboard.
     * Returning false lets the touch continue to the view.
     */
    public void setupUI(View view) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard();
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
     * Acts only when a view has focus, since its window token is needed.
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
        builder.setMessage("O código que indicou é inválido.");
        builder.setPositiveButton("Ok", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showResend() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("SMS reenviado.");
        builder.setPositiveButton("Ok", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Dismissing with Ok leaves for the form screen, where a new code must be requested.
     */
    private void showValidarError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Excedeu o número de tentativas. Peça o envio de um novo código SMS.");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goToFidelizar();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showInvalidCodeError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Remaining attempts shown to the user; after the first failure errorCount is 1, so 2
        // remain.
        int tent = 3 - errorCount;
        builder.setMessage("O código que indicou é inválido. Talvez se tenha enganado a escrever o código, ou talvez já tenham passado mais de " + validade + " minutos desde que o SMS lhe foi enviado. Tem mais " + tent + " tentativas antes de ter que pedir um novo código SMS");
        builder.setPositiveButton("Ok", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
