/*
 * Shows a blocking screen for a user who is inactive or still waiting for e-mail validation, with
 * its text and buttons set from two flags read from the launch extras. Three button handlers let
 * the user resend the confirmation mail, open ConfigActivity with the stored server and customer
 * details, or ask the server for the customer's current status. Replies come back through
 * CommCall. A "customerinfo" reply with both flags set requests the areas, saves the XML and opens
 * MainActivity. A "loadareas" reply saves the surveys and builds interest entries from the areas.
 */
package com.belmelia.comunidade.activities.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belmelia.comunidade.R;
import com.belmelia.comunidade.activities.MainActivity;
import com.belmelia.comunidade.application.App;
import com.belmelia.comunidade.connect.DataComm;
import com.belmelia.comunidade.connect.ProcessXml;
import com.belmelia.comunidade.globals.Config;
import com.belmelia.comunidade.globals.Globals;
import com.belmelia.comunidade.listeners.ICommFeedback;
import com.belmelia.comunidade.services.InterestEntry;
import com.belmelia.comunidade.utils.ColorUtils;
import com.belmelia.comunidade.utils.CustomToastUtils;
import com.belmelia.comunidade.utils.ImageUtils;
import com.belmelia.comunidade.utils.InterestUtils;
import com.belmelia.comunidade.utils.LoadingPanelUtil;
import com.belmelia.comunidade.utils.PreferencesUtil;
import com.belmelia.comunidade.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InactivoActivity extends Activity implements ICommFeedback {
    /**
     * Both start true. With both true, resetScreen sets no title or value text, so the layout's
     * own text stays and all three buttons remain visible.
     */
    private boolean activo = true, validado = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Full screen without status bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_inactivo);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getBoolean returns false for a missing key, so any extras bundle without
            // "activo" shows the inactive state. Without extras both fields stay true.
            activo = extras.getBoolean("activo");
            validado = extras.getBoolean("validado");
        }

        Globals.setCurrentActivity(this);

        resetScreen();

        Utils.setPageImages(this, true);
    }

    @Override
    public void onBackPressed() {
        // finishAffinity closes this activity and the ones below it in the task that share its
        // affinity, so Back leaves the app instead of showing the screens behind this one.
        finishAffinity();
    }

    /**
     * Runs on create and on every resume. When both flags are false, the validation branch runs
     * second, so its title and e-mail text overwrite the inactive ones while the three buttons
     * stay hidden.
     */
    private void resetScreen() {
        TextView text = findViewById(R.id.txtTitle);
        if (!activo) {
            text.setText(R.string.inactive_user);
            ((TextView) findViewById(R.id.txtValue)).setText(getString(R.string.status_is_invalid));
            Button rec = findViewById(R.id.btnReconfigure);
            rec.setVisibility(View.GONE);
            Button ema = findViewById(R.id.btnSendConfirmationEMail);
            ema.setVisibility(View.GONE);
            Button val = findViewById(R.id.btnValidateUser);
            val.setVisibility(View.GONE);
        }

        if (!validado) {
            text.setText(R.string.user_waiting_validation);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // A missing key_email gives an empty string, which is placed in the message as it is.
            String eMail = sharedPreferences.getString("key_email","");
            ((TextView) findViewById(R.id.txtValue)).setText(getString(R.string.status_validate_email,eMail));
        }

        ColorUtils.setTitleColor(text,null,"invalid");
        View view = findViewById(R.id.secondRow);
        ColorUtils.setLabelColorDeep(view,null,"invalid");

        Button btn = findViewById(R.id.btnValidateUser);
        ImageUtils.setDefaultButtonImage(this,btn);

        btn = findViewById(R.id.btnSendConfirmationEMail);
        ImageUtils.setDefaultButtonImage(this,btn);

        btn = findViewById(R.id.btnReconfigure);
        ImageUtils.setDefaultButtonImage(this,btn);

        LoadingPanelUtil.hidePanel(this);

        // The value's font size changes only when the loaded structure has an "invalid.fontsize"
        // entry. "20" gives 20 sp, while a non-numeric value such as "abc" falls back to 16 sp.
        // Without the entry, the layout's size is kept.
        Config config = null;
        if (Globals.getStructure()!=null)
            config =  Globals.getStructure().getConfig("invalid.fontsize");
        if (config!=null) {
            int fontsize = 16;
            try {
                fontsize = Integer.parseInt(config.getValue());
            } catch (Exception ignore) {}
            TextView txt = findViewById(R.id.txtValue);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP,fontsize);
        }
    }

    /**
     * Public and taking a View, the usual form for a click handler. Its outcome shows up as a
     * toast through the "resendconfirmationmail" branch of CommCall.
     */
    @SuppressWarnings({"unused","UnusedParameters"})
    public void resendEmail(View view) {
        DataComm.resendConfirmationEMail(this,PreferencesUtil.getCustomer(this));
    }

    @SuppressWarnings({"unused","UnusedParameters"})
    public void reconfigureEmail(View view) {
        // The stored customer code is passed under the extra key "customersigla". This activity is
        // not finished here, so returning to it runs onResume and resetScreen again.
        String serverName = PreferencesUtil.getServerName(this);
        String customerName = PreferencesUtil.getCustomerName(this);
        String customerAbb = PreferencesUtil.getCustomer(this);
        String domainName = PreferencesUtil.getDomainName(this);
        Intent intent = new Intent(this, ConfigActivity.class);
        intent.putExtra("servername", serverName);
        intent.putExtra("domainname", domainName);
        intent.putExtra("customername", customerName);
        intent.putExtra("customersigla", customerAbb);
        startActivity(intent);
    }

    @SuppressWarnings({"unused","UnusedParameters"})
    public void validateEmail(View view) {
        // This activity is passed as the listener, and the answer is handled by the "customerinfo"
        // branch of CommCall.
        DataComm.getCustomerInfo(this,this,PreferencesUtil.getCustomer(this),null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity registers itself again on every return, because another activity may have
        // registered in the meantime.
        Globals.setCurrentActivity(this);
        resetScreen();
    }

    @Override
    public void CommCall(final String method, final boolean success, final Object data) {
        if ("resendconfirmationmail".equals(method)) {
            // The toast is posted to the main looper so it runs on the UI thread, whichever thread
            // delivers the callback. It uses the application context rather than this activity.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        CustomToastUtils.getInstance().makeToast(App.getAppContext(), getString(R.string.email_sent_go_check),
                                Toast.LENGTH_LONG);
                    } else {
                        CustomToastUtils.getInstance().makeToast(App.getAppContext(), getString(R.string.invalid_data),
                                Toast.LENGTH_LONG);
                    }
                }
            });
        }
        if ("customerinfo".equals(method)) {
            String xml = (String) data;
            boolean userActive = false;
            if (success) {
                Document d = ProcessXml.getDocumentFromXmlString(xml);
                if (d != null) {
                    String active = ProcessXml.get(d, "/data/customer/*[@tag='useractive']");
                    String valid = ProcessXml.get(d, "/data/customer/*[@tag='uservalid']");
                    // Only "s" (any case) in both useractive and uservalid lets the user in. A
                    // failed call, an unparsable reply or any other value keeps them on this screen.
                    if ("s".equalsIgnoreCase(active) && "s".equalsIgnoreCase(valid))
                        userActive = true;
                }
            }
            if (userActive) {
                // The areas are requested before MainActivity opens. Their reply is handled under
                // the method name "loadareas" further down.
                DataComm.getCustomerAreas(this, PreferencesUtil.getCustomer(getApplicationContext()));
                Globals.saveApplication(xml);
                Intent intent = new Intent(App.getAppContext(), MainActivity.class);
                // NEW_TASK goes with the application-context intent. REORDER_TO_FRONT brings an
                // existing MainActivity forward instead of stacking a new one. finish then drops
                // this screen from the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
            }
        }

        // The raw reply is saved before it is parsed, so it is stored even when parsing gives no
        // document.
        if (success && "loadareas".equals(method)) {
            Globals.saveSurveys((String)data);
            Document document = ProcessXml.getDocumentFromXmlString((String)data);
            if (document != null) {
                NodeList nodes = ProcessXml.getNodeList(ProcessXml.getNode(document, "/data/areas"), "area");
                List<InterestEntry> entrySet = new ArrayList<>();
                // A single try surrounds the whole loop, so an exception on one node ends it
                // early. For example, if the third of five areas throws, the two entries already
                // built are still passed to setupEntrySet.
                try {
                    for (int a = 0; a < nodes.getLength(); a++) {
                        Node node = nodes.item(a);
                        InterestEntry entry = new InterestEntry(node);
                        entrySet.add(entry);
                    }
                } catch (Exception e) {
                    //noinspection CallToPrintStackTrace
                    e.printStackTrace();
                }
                InterestUtils.setupEntrySet(entrySet, this);
            }
        }
    }
}
