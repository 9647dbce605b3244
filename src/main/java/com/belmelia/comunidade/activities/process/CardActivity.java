/*
 * Fetches a card PDF from the server, shows it full screen, and can hand the process on to the
 * editing form. onCreate reads the service data, the process data and the PDF id from the intent
 * extras and asks DataComm for the file. The reply comes back through CommCall as "loadfile": its
 * XML "data" element is base64-decoded into a file and shown by resetScreen. onEditClick waits
 * until every image field has a local file, then startProcess opens ProcessActivity. Any failure
 * goes to goBackError, which shows a toast and closes the screen.
 */
package com.belmelia.comunidade.activities.process;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.belmelia.comunidade.BuildConfig;
import com.belmelia.comunidade.R;
import com.belmelia.comunidade.activities.NavigationDrawerActivityBase;
import com.belmelia.comunidade.application.App;
import com.belmelia.comunidade.connect.DataComm;
import com.belmelia.comunidade.connect.ProcessXml;
import com.belmelia.comunidade.listeners.ICommFeedback;
import com.belmelia.comunidade.services.ImageFile;
import com.belmelia.comunidade.services.ProcessData;
import com.belmelia.comunidade.services.ProcessDataFields;
import com.belmelia.comunidade.services.ServiceData;
import com.belmelia.comunidade.utils.CustomToastUtils;
import com.belmelia.comunidade.utils.LoadingPanelUtil;
import com.belmelia.comunidade.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Activity to show a card file
 */
public class CardActivity extends NavigationDrawerActivityBase implements ICommFeedback {

    /**
     * CommCall writes this file and resetScreen reads it. It has a fixed name in the app's files
     * directory, so each load overwrites the previous card.
     */
    private File pdfFile;
    private ServiceData father;
    private ProcessData data;
    private String pdfId;
    private CountDownTimer countDownTimer;
    /**
     * Counts the image fields still waiting for their file during the current edit click. Each
     * field's timer lowers the count when its image arrives, and the form opens when the count
     * reaches zero.
     */
    private int pending = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_card);
        Bundle extras = getIntent().getExtras();
        // If there are no extras, data stays null and getPDFFile closes the screen through
        // goBackError.
        if (extras != null) {
            father = (ServiceData) extras.getSerializable("servicedata");
            data = (ProcessData) extras.getSerializable("processdata");
            pdfId = extras.getString("pdfid");
        }
        Utils.setPageImages(this);
        TextView loadingMessage = findViewById(R.id.loading_message);
        if (loadingMessage != null)
            loadingMessage.setText("A carregar o seu cartão...");
        getPDFFile();
    }

    /**
     * The check is made on data, not on pdfId, so the request is sent even when the intent carried
     * no id.
     */
    private void getPDFFile() {
        if (data != null)
            DataComm.getFile(this, pdfId);
        else
            goBackError();
    }

    private void resetScreen() {
        // Posted to the UI thread because it touches views, so it works whatever thread CommCall
        // arrives on.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PDFView screen = findViewById(R.id.pdfViewer);
                // Swiping is disabled, and a viewer load error closes the activity.
                screen.fromFile(pdfFile).enableSwipe(false).onError(new OnErrorListener() {
                    @Override
                    public void onError(Throwable t) {
                        goBackError();
                    }
                }).load();
                // The panel is hidden and the viewer shown as soon as load() is issued, without
                // waiting for rendering to finish.
                LoadingPanelUtil.hidePanel(CardActivity.this);
                screen.setVisibility(View.VISIBLE);
            }
        });
    }

    private void goBackError() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomToastUtils.getInstance().makeToast(CardActivity.this, getString(R.string.error_found_call_entity), Toast.LENGTH_SHORT);
                CardActivity.this.finish();
            }
        });
    }

    /**
     * This reads data.getFields(), so data must already be set. Image fields with a non-empty
     * value get their value swapped for the local file path; if the file is not ready yet, a
     * progress dialog and a timer wait for it instead.
     */
    public void onEditClick(View view) {
        pending = 0;
        for (ProcessDataFields pdf : data.getFields()) {
            if (pdf.getType().equals(BuildConfig.PROCESS_TYPE_IMAGE) && !pdf.getFieldValue().isEmpty()) {
                final ImageFile imageFile = new ImageFile(pdf.getFieldValue(), "jpeg");
                if (imageFile.isLoaded())
                    pdf.setValue(imageFile.getFilePath());
                else {
                    final ProcessDataFields finalPdf = pdf;
                    final AlertDialog progressDialog = getDefaultDialog(getString(R.string.wait_a_moment, data.getTitle()), false);
                    pending++;

                    // Polls every 2 seconds, up to 5 retries, until the image is loaded
                    countDownTimer = new CountDownTimer(2000, 1000) {
                        private int times = 0;

                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            // times counts the restarts of this image's timer.
                            if (times < 5) {
                                if (imageFile.isLoaded()) {
                                    finalPdf.setValue(imageFile.getFilePath());
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    cancel();
                                    // The form opens once the last pending image is loaded.
                                    if (--pending == 0)
                                        startProcess();
                                } else {
                                    times++;
                                    start();
                                }
                            } else {
                                cancel();
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                getDefaultDialog(getString(R.string.error_found_call_entity), true).show();
                            }
                        }
                    };
                    progressDialog.show();
                    countDownTimer.start();
                }
            }
        }
        // With downloads pending, the timers open the form once the images are loaded.
        if (pending == 0)
            startProcess();
    }

    /**
     * The dialog cannot be cancelled. With okButton the neutral button only dismisses it. Without
     * it the dialog has no buttons, so only code can close it, as with the progress dialog.
     */
    private AlertDialog getDefaultDialog(String message, boolean okButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(message);
        builder.setCancelable(false);

        if (okButton) {
            builder.setNeutralButton(R.string.confirmation, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        return builder.create();
    }

    /**
     * By this point data's image fields hold local paths. editing is set to true, and finish
     * removes the card screen from the back stack.
     */
    private void startProcess() {
        Intent intent = new Intent(CardActivity.this, ProcessActivity.class);
        intent.putExtra("processdata", data);
        intent.putExtra("servicedata", father);
        intent.putExtra("editing", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void CommCall(String function, boolean success, Object output) {
        // Any call other than a successful "loadfile" closes the screen.
        if (success && function.equals("loadfile")) {
            try {
                String strOutput = (String) output;
                // Drops everything up to and including the first space. With no space, indexOf
                // gives -1, so substring(0) keeps the whole string.
                strOutput = strOutput.substring(strOutput.indexOf(" ") + 1);
                byte[] bytesData = Base64.decode(ProcessXml.get(ProcessXml.getDocumentFromXmlString(strOutput), "data"), Base64.DEFAULT);
                pdfFile = new File(App.getAppContext().getFilesDir().getAbsolutePath(), "cartao.pdf");
                try (FileOutputStream fs = new FileOutputStream(pdfFile)) {
                    fs.write(bytesData);
                }
                resetScreen();
            } catch (Exception e) {
                e.printStackTrace();
                goBackError();
            }
        } else
            goBackError();
    }
}
