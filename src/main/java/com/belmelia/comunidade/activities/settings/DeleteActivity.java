/*
 * Lets the user confirm wiping this device's data. Two buttons act as a yes/no toggle stored in
 * toDelete, and sendFeedback sends a device removal only when yes is chosen; otherwise it shows a
 * warning. On a successful reply, CommCall resets preferences and the Globals data first, then
 * shows a notice whose Ok restarts StartupActivity, while a failed reply shows a retry message.
 */
package com.belmelia.comunidade.activities.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.text.LineBreaker;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.belmelia.comunidade.R;
import com.belmelia.comunidade.connect.DataComm;
import com.belmelia.comunidade.globals.Globals;
import com.belmelia.comunidade.listeners.ICommFeedback;
import com.belmelia.comunidade.services.ServiceData;
import com.belmelia.comunidade.utils.ColorUtils;
import com.belmelia.comunidade.utils.PreferencesUtil;
import com.belmelia.comunidade.utils.Utils;

public class DeleteActivity extends Activity implements ICommFeedback {

    /**
     * Starts false, so submitting before tapping either button shows the confirmation warning.
     */
    private boolean toDelete = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_delete);
        Utils.setPageImages(this);

        ServiceData oService = (ServiceData) getIntent().getExtras().getSerializable("servicedata");
        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText("Apagar Dados");
        ColorUtils.setTitleColor(txtTitle, oService, "settings");
        ColorUtils.setLabelColorDeep(findViewById(R.id.layout), oService, "settings");
        // setJustificationMode exists from API 29 (Q) on; older versions keep the default
        // alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            TextView txtDelete = findViewById(R.id.textDelete);
            txtDelete.setJustificationMode(LineBreaker.JUSTIFICATION_MODE_INTER_WORD);
        }

        Button negativeBtn = findViewById(R.id.NegativeBtn);
        Button positiveBtn = findViewById(R.id.PositiveBtn);

        // Each button marks itself with the rounded drawable and black text and sets the other to
        // transparent with white text, so the highlighted button always matches toDelete.
        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toDelete = false;
                negativeBtn.setBackground(AppCompatResources.getDrawable(DeleteActivity.this, R.drawable.delete_round_button));
                negativeBtn.setTextColor(Color.BLACK);
                positiveBtn.setBackgroundColor(Color.TRANSPARENT);
                positiveBtn.setTextColor(Color.WHITE);
            }
        });

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toDelete = true;
                positiveBtn.setBackground(AppCompatResources.getDrawable(DeleteActivity.this, R.drawable.delete_round_button));
                positiveBtn.setTextColor(Color.BLACK);
                negativeBtn.setBackgroundColor(Color.TRANSPARENT);
                negativeBtn.setTextColor(Color.WHITE);
            }
        });
    }

    @Override
    public void CommCall(String WebMethod, boolean Success, Object Data) {

        // WebMethod is not checked, so any success reply is treated as a completed device removal.
        if (Success) {

            // Local data is cleared before the dialog appears, so it is gone even if the notice is
            // never confirmed.
            PreferencesUtil.reset(DeleteActivity.this);
            Globals.dropSurveys();
            Globals.dropApplication();
            Globals.clearApplication();

            // The dialog is posted to the main looper so that it is built on the UI thread
            // whichever thread delivers this callback.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    AlertDialog.Builder oAlert = new AlertDialog.Builder(DeleteActivity.this);
                    oAlert.setTitle("Aviso");
                    oAlert.setMessage("Dados da aplicação foram apagados.");
                    oAlert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent intent = new Intent(getApplicationContext(), StartupActivity.class);
                            // CLEAR_TOP finishes the activities above an existing StartupActivity
                            // in the task instead of stacking a new one on top.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    });
                    oAlert.create().show();
                }
            });

        } else {
            showSubmitError();
        }
    }

    /**
     * Takes a View so it can act as a click handler; the view itself is not used.
     */
    public void sendFeedback(View v) {

        if (toDelete) {
            DataComm.removeDevice(this);
        } else {
            showAlertError();
        }
    }

    /**
     * Shown without posting, unlike showSubmitError, because it is called from sendFeedback rather
     * than from the comm callback.
     */
    private void showAlertError() {

        AlertDialog.Builder oAlert = new AlertDialog.Builder(DeleteActivity.this);
        oAlert.setTitle("Aviso");
        oAlert.setMessage("É preciso confirmação antes de submeter.");
        oAlert.setPositiveButton("Ok", null);
        oAlert.create().show();
    }

    private void showSubmitError() {

        // Posted to the main looper for the same reason as the success dialog in CommCall.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder oAlert = new AlertDialog.Builder(DeleteActivity.this);
                oAlert.setTitle("Aviso");
                oAlert.setMessage("Não foi possível concluir o seu pedido, verifique se tem acesso à internet ou tente mais tarde.");
                oAlert.setPositiveButton("Ok", null);
                oAlert.create().show();
            }
        });
    }
}
