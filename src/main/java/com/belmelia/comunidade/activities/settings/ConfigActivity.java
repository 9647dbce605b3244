/*
 * Shows and saves a registration or configuration form for a chosen customer, whose set of fields
 * comes from the server. onCreate and onActivityResult take the customer identity from intent
 * extras and request that customer's config, and CommCall's "configinfo" branch decides which
 * fields are shown and mandatory, sets validated and re-enables the form. setupScreen fills the
 * fields from default SharedPreferences and wires the listeners. saveConfig checks the fields
 * against the mandatory flags, writes them back, then requests customer info and sends or queues
 * the app registration. The "customerinfo" answer opens the main activity, and "getconsent" fills
 * the cached policy that createDialogPolicy shows.
 */
package com.belmelia.comunidade.activities.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.util.StateSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import com.belmelia.comunidade.BuildConfig;
import com.belmelia.comunidade.R;
import com.belmelia.comunidade.application.App;
import com.belmelia.comunidade.connect.DataComm;
import com.belmelia.comunidade.connect.ProcessXml;
import com.belmelia.comunidade.data.DBHelper;
import com.belmelia.comunidade.fileexplorer.FileExplorerActivity;
import com.belmelia.comunidade.globals.Config;
import com.belmelia.comunidade.globals.Globals;
import com.belmelia.comunidade.listeners.ICommFeedback;
import com.belmelia.comunidade.provin_muni;
import com.belmelia.comunidade.services.InterestEntry;
import com.belmelia.comunidade.services.ServiceData;
import com.belmelia.comunidade.utils.ColorUtils;
import com.belmelia.comunidade.utils.CustomToastUtils;
import com.belmelia.comunidade.utils.HtmlUtils;
import com.belmelia.comunidade.utils.ImageUtils;
import com.belmelia.comunidade.utils.InterestUtils;
import com.belmelia.comunidade.utils.LoadingPanelUtil;
import com.belmelia.comunidade.utils.NetworkUtils;
import com.belmelia.comunidade.utils.PreferencesUtil;
import com.belmelia.comunidade.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Receives every network answer through CommCall, as the ICommFeedback listener handed to the
 * DataComm calls below.
 */
public class ConfigActivity extends Activity implements ICommFeedback {

    /**
     * Request code for HierarchyActivity; onActivityResult acts only on a result carrying this
     * code together with RESULT_OK.
     */
    private int REQUEST_CODE_HIERARCHY = 1001;
    /**
     * Refers to this activity itself; used for findViewById inside callbacks and cast back to
     * ConfigActivity for DataComm.getConfigInfo.
     */
    private Activity act = this;
    /**
     * Stays false until a configinfo answer for the current customer has been parsed and applied.
     * saveConfig refuses to save while it is false, and choosing another customer resets it.
     */
    private boolean validated = false;
    /**
     * ServiceData from the "servicedata" extra; passed to ColorUtils for the screen colors and
     * forwarded to HierarchyActivity and DeleteActivity. Stays null when the intent has no extras.
     */
    private ServiceData father = null;

    /**
     * Whether each optional field group is shown. These defaults hold only until configinfo
     * overwrites all ten. The address flag covers morada, postal code and postal locality
     * together.
     */
    private boolean usesphone = true;
    private boolean usesaddress = true;
    private boolean usesdatan = true;
    private boolean usessocio = false;
    private boolean usesmilitante = false;
    private boolean usesestrutura = false;
    private boolean usesfield1 = false;
    private boolean usesfield2 = false;
    private boolean usesfield3 = false;
    private boolean usesfield4 = false;

    /**
     * Whether each field must be filled. All start false, so until configinfo arrives only the
     * format checks and the validated check apply. configinfo clears the flag of any field that is
     * not in use. Email and name have a mandatory flag but no uses flag.
     */
    private boolean mandaemail =false;
    private boolean mandaphone =false;
    private boolean mandaname =false;
    private boolean mandadatan =false;
    private boolean mandaaddress =false;
    private boolean mandasocio =false;
    private boolean mandamilitante =false;
    private boolean mandaestrutura =false;
    private boolean mandafield1 =false;
    private boolean mandafield2 =false;
    private boolean mandafield3 =false;
    private boolean mandafield4 =false;

    /**
     * Server-supplied labels for the custom fields. They are shown above the fields and prefixed
     * to their error toasts, and they stay "" for fields never in use.
     */
    private String labelsocio = "";
    private String labelmilitante = "";
    private String labelestrutura = "";
    private String labelfield1 = "";
    private String labelfield2 = "";
    private String labelfield3 = "";
    private String labelfield4 = "";

    /**
     * Shared by the birth-date picker, which both parses the field text and writes the picked date
     * with it, so the text stays in dd-MM-yyyy form, e.g. 5 March 2001 appears as 05-03-2001.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy");

    /**
     * Customer identity from the intent or from the hierarchy result. saveConfig stores
     * servername, customersigla and customername under key_server, key_customer and
     * key_customername, and stores domainname through PreferencesUtil.setDomainName.
     */
    private String servername;
    private String customername;
    private String customersigla;
    private String domainname;

    /**
     * Parsed consent document from the getconsent answer; null means it has not been fetched for
     * the current customer.
     */
    private Document policy;

    /**
     * Default SharedPreferences, read to prefill the form and the province and municipality
     * selections.
     */
    private SharedPreferences prefs;

    /**
     * Builds the screen, reads the customer identity, requests its config and prefills the form.
     * The form becomes usable for saving only after the config answer arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, or the framework throws. Here
        // it drops the title bar, and the flag makes the window fullscreen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_config);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Without extras the identity fields stay null, so no config request is made and the
        // hierarchy button keeps its layout state. With extras, missing keys become "" rather than
        // null, so the config request below still runs, with empty values.
        if (getIntent().getExtras() != null) {
            servername = getIntent().getExtras().getString("servername", "");
            customername = getIntent().getExtras().getString("customername", "");
            customersigla = getIntent().getExtras().getString("customersigla", "");
            domainname = getIntent().getExtras().getString("domainname", "");
            TextView btnChangeHierarchy = findViewById(R.id.changeHierarchy);
            btnChangeHierarchy.setText(customername);
            btnChangeHierarchy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goBackToHierarchy();
                }
            });
            // The button is shown only for a count of two or more; with 0 or 1 it is set to GONE,
            // so it takes no space in the layout.
            if (Utils.getDescendantsSize(getApplicationContext()) > 1) {
                btnChangeHierarchy.setVisibility(View.VISIBLE);
            } else {
                btnChangeHierarchy.setVisibility(View.GONE);
            }
        }
        if (customersigla != null) {
            // The answer arrives later in CommCall as "configinfo". Until then the form shows the
            // layout's initial state and validated stays false.
            DataComm.getConfigInfo((ConfigActivity) act, domainname, customersigla);
        }
        // The file-explorer button starts hidden each time the screen is built; tapping the
        // version label six times reveals it (see setupScreen).
        findViewById(R.id.btnShowExplorer).setVisibility(View.GONE);

        TextView txtTitle = findViewById(R.id.txtTitle);
        // The "pressed" extra selects configuration mode, with the title Configuração, page
        // images, the delete link and the email validation status. Without it the screen is in
        // registration mode, with a fixed header image.
        boolean pressed = getIntent().getBooleanExtra("pressed", false);
        if (pressed) {
            txtTitle.setText("Configuração");
            Utils.setPageImages(this);
        } else {
            txtTitle.setText("Registo");
            ImageView header = findViewById(R.id.imageheader);
            header.setImageResource(R.drawable.comunidade_global_landscape_v2);
        }
        if (getIntent().getExtras() != null) {
            father = (ServiceData) getIntent().getExtras().getSerializable("servicedata");
        }
        // father is still null here when the intent had no extras.
        ColorUtils.setTitleColor(txtTitle , father,"settings");
        findViewById(R.id.open_drawer).setVisibility(View.GONE);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        // The drawer opener is hidden and the drawer locked closed, so the menu can't be opened
        // from this screen.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        Button btnChangeHierarchy = findViewById(R.id.changeHierarchy);
        ImageUtils.setDefaultButtonImage(this, btnChangeHierarchy);
        // The form is prefilled from preferences before the config answer arrives. Values for
        // fields that the config later hides stay in their EditTexts, and saveConfig reads and
        // saves them again.
        setupScreen();

        LoadingPanelUtil.hidePanel(this);

    }

    /**
     * Handles the return from HierarchyActivity. A cancelled pick or any other request code leaves
     * the current customer and form untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK)
            return;

        if (requestCode == REQUEST_CODE_HIERARCHY) {
            // The form is hidden and submit disabled until the configinfo response for the newly
            // chosen customer calls loadField(true). The previous customer's validation and policy
            // no longer hold.
            loadField(false);
            validated = false;
            policy = null;
            // Without extras the previous identity is kept and fetched again, with validated
            // already cleared.
            if (data.getExtras() != null) {
                servername = data.getExtras().getString("servername", "");
                customername = data.getExtras().getString("customername", "");
                customersigla = data.getExtras().getString("customersigla", "");
                domainname = data.getExtras().getString("domainname", "");
                TextView btnChangeHierarchy = findViewById(R.id.changeHierarchy);
                btnChangeHierarchy.setText(customername);
                btnChangeHierarchy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goBackToHierarchy();
                    }
                });
                if (Utils.getDescendantsSize(getApplicationContext()) > 1) {
                    btnChangeHierarchy.setVisibility(View.VISIBLE);
                } else {
                    btnChangeHierarchy.setVisibility(View.GONE);
                }
            }
            if (customersigla != null) {
                DataComm.getConfigInfo((ConfigActivity) act, domainname, customersigla);
            }
            // setupScreen runs again, reloading the values stored by the last save (nothing is
            // written until saveConfig) and creating new listeners, so their tap counters restart
            // at zero.
            setupScreen();
            LoadingPanelUtil.hidePanel(this);
        }
    }

    /**
     * Forwards the notReady, pressed and fromMain flags this screen was opened with, using the
     * same defaults when there are no extras, and adds configExists as true. The pick comes back
     * to onActivityResult under REQUEST_CODE_HIERARCHY.
     */
    private void goBackToHierarchy() {
        boolean notReady = true;
        boolean pressed = false;
        boolean fromMain = false;
        if (getIntent().getExtras() != null) {
            notReady = getIntent().getExtras().getBoolean("notReady", true);
            pressed = getIntent().getExtras().getBoolean("pressed", false);
            fromMain = getIntent().getExtras().getBoolean("fromMain", false);
        }
        Intent myIntent = new Intent(this, HierarchyActivity.class);
        myIntent.putExtra("notReady", notReady);
        myIntent.putExtra("pressed", pressed);
        myIntent.putExtra("fromMain", fromMain);
        myIntent.putExtra("configExists", true);
        myIntent.putExtra("servicedata", father);
        startActivityForResult(myIntent, REQUEST_CODE_HIERARCHY);
    }

    /**
     * Fills every form field from stored preferences and wires the screen's listeners and checkbox
     * images. It runs from onCreate and again after each hierarchy pick, and each run replaces the
     * listeners.
     */
    private void setupScreen() {

        setField(R.id.dfNome, stripNewLine(prefs.getString("key_nome", "")));
        setField(R.id.dfMorada, prefs.getString("key_morada", ""));
        setField(R.id.dfphone, prefs.getString("key_telefone", ""));
        setField(R.id.dfCodPostal, prefs.getString("key_codpostal", ""));
        setField(R.id.dfLocPostal, prefs.getString("key_locpostal", ""));
        setField(R.id.dfNumSocio, prefs.getString("key_socio", ""));
        setField(R.id.dfNumMilitante, prefs.getString("key_militante", ""));
        setField(R.id.dfEstrutura, prefs.getString("key_estrutura", ""));
        setField(R.id.dfField1, prefs.getString("key_field1", ""));
        setField(R.id.dfField2, prefs.getString("key_field2", ""));
        setField(R.id.dfField3, prefs.getString("key_field3", ""));
        setField(R.id.dfField4, prefs.getString("key_field4", ""));

        // Only a real email address is prefilled. saveConfig may store a random UUID under
        // key_email when email is optional and left empty, and this check keeps that value out of
        // the field.
        String login = prefs.getString("key_email", "");
        boolean emailOk = Patterns.EMAIL_ADDRESS.matcher(login).matches();
        if (emailOk) {
            setField(R.id.dfEmail, prefs.getString("key_email", ""));
        }

        // The birth date is a TextView that opens a date picker rather than taking typed text;
        // getValue reads it through its TextView branch.
        final TextView lblDatan = findViewById(R.id.dfDatan);
        String datan = prefs.getString("key_datan", "");
        lblDatan.setText(datan);
        lblDatan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dataStr = ((TextView) v).getText().toString();
                Calendar newCalendar = Calendar.getInstance();

                // Only non-blank text is parsed; blank text leaves the Calendar at the current
                // date.
                if (dataStr != null && dataStr.trim().length() > 0) {
                    try {
                        Date d = dateFormatter.parse(dataStr);
                        newCalendar.setTime(d);
                    } catch (Exception e) {
                        //assume que é hoje
                    }
                }
                // Calendar.MONTH is zero-based, like the DatePickerDialog month, so mes passes
                // through unchanged; March is 2 in both.
                int ano = newCalendar.get(Calendar.YEAR);
                int mes = newCalendar.get(Calendar.MONTH);
                int dia = newCalendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(act, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // newDate keeps the current time of day, but only the date part is
                        // formatted, e.g. year 2001, month 2, day 5 becomes 05-03-2001.
                        Calendar newDate = Calendar.getInstance();
                        newDate.set(year, monthOfYear, dayOfMonth);
                        ((TextView) v).setText(dateFormatter.format(newDate.getTime()));
                    }

                }, ano, mes, dia);
                datePickerDialog.show();
            }
        });

        TextView lblPriv = findViewById(R.id.txtLinkPriv);
        SpannableString myString = new SpannableString("Consentimento Informado");
        myString.setSpan(new UnderlineSpan(), 0, myString.length(), 0);
        lblPriv.setText(myString);

        TextView txtDelete = findViewById(R.id.txtDelete);
        // The delete link is offered only in configuration mode.
        boolean showDeleteButton = getIntent().getBooleanExtra("pressed", false);
        txtDelete.setVisibility(showDeleteButton ? View.VISIBLE : View.GONE);

        TextView txtResend = findViewById(R.id.txtResend);
        // The resend link shows while Utils.isEmailChecked() is false. Its visibility is
        // recomputed only when setupScreen runs.
        boolean showResendButton = !(Utils.isEmailChecked());
        txtResend.setVisibility(showResendButton ? View.VISIBLE : View.GONE);



        CheckBox cbAssentimento = findViewById(R.id.cbAssentimento);
        CheckBox cbAceitaNotificacao = findViewById(R.id.cbNotificacao);
        Config assentimentocheck = null;
        Config assentimentouncheck = null;
        // Custom checkbox images come from the global structure's "settings.checked" and
        // "settings.unchecked" configs. Each is used only when the config exists, has a file and
        // is not marked default; otherwise the bundled ic_checked and ic_unchecked images stay,
        // drawn at 15 by 15 in the custom case.
        if (Globals.getStructure() != null) {
            assentimentocheck = Globals.getStructure().getConfig("settings.checked");
        }
        if (Globals.getStructure() != null) {
            assentimentouncheck = Globals.getStructure().getConfig("settings.unchecked");
        }
        // Two drawables are obtained for each state, one per checkbox, instead of one object
        // shared between both StateListDrawables.
        Drawable drawablecheck = getResources().getDrawable(R.drawable.ic_checked);
        Drawable drawableNotificacaocheck = getResources().getDrawable(R.drawable.ic_checked);
        Drawable drawableuncheck = getResources().getDrawable(R.drawable.ic_unchecked);
        Drawable drawableNotificacaouncheck = getResources().getDrawable(R.drawable.ic_unchecked);
        if (assentimentocheck != null && assentimentocheck.getFile() != null && !assentimentocheck.isDefault()) {
            drawablecheck = assentimentocheck.getFile().getDrawable(15, 15);
            drawableNotificacaocheck = assentimentocheck.getFile().getDrawable(15, 15);
        }
        if (assentimentouncheck != null && assentimentouncheck.getFile() != null && !assentimentouncheck.isDefault()) {
            drawableuncheck = assentimentouncheck.getFile().getDrawable(15, 15);
            drawableNotificacaouncheck = assentimentouncheck.getFile().getDrawable(15, 15);
        }
        // StateListDrawable matches states in the order they were added, so state_checked must
        // come before WILD_CARD, which matches every state. In the reverse order the checked image
        // would never show.
        StateListDrawable assentimentocbCustom = new StateListDrawable();
        assentimentocbCustom.addState(new int[]{android.R.attr.state_checked}, drawablecheck);
        assentimentocbCustom.addState(StateSet.WILD_CARD, drawableuncheck);
        StateListDrawable notificacaocbCustom = new StateListDrawable();
        notificacaocbCustom.addState(new int[]{android.R.attr.state_checked}, drawableNotificacaocheck);
        notificacaocbCustom.addState(StateSet.WILD_CARD, drawableNotificacaouncheck);
        cbAssentimento.setButtonDrawable(assentimentocbCustom);
        cbAceitaNotificacao.setButtonDrawable(notificacaocbCustom);

        // Walks the whole layout after the fields exist, so a touch anywhere outside an EditText
        // hides the keyboard.
        setupUI(findViewById(R.id.layout));
        TextView txtVersion = findViewById(R.id.txtVersao);
        txtVersion.setText("Versão: " + BuildConfig.VERSION_NAME);
        // Label colors are applied over the whole layout tree with the "settings" key and father,
        // after all texts are set.
        ColorUtils.setLabelColorDeep(findViewById(R.id.layout), father,"settings");
        ColorUtils.setTitleColor((TextView) findViewById(R.id.txtTitle), father,"settings");

        txtVersion.setOnClickListener(new View.OnClickListener() {

            // The counter lives in this listener instance. From the sixth tap on (n_click > 5) the
            // explorer button is made visible, and it stays visible. A new listener from a later
            // setupScreen run starts again at zero.
            int n_click = 0;
            @Override
            public void onClick(View view) {
                n_click++;
                if(n_click>5)
                    findViewById(R.id.btnShowExplorer).setVisibility(View.VISIBLE);
            }
        });

        cbAssentimento.setOnClickListener(new View.OnClickListener() {
            // Only the tenth tap exactly (n_click == 10) flips the test identifier and restarts
            // the app. The count keeps rising afterwards, so taps 11 and later do nothing more.
            // Each tap still toggles the checkbox as usual, because the click listener runs
            // alongside the normal check change.
            int n_click = 0;
            @Override
            public void onClick(View view) {
                n_click++;
                if(n_click==10) {
                    if(PreferencesUtil.getTestIdentifier(getApplicationContext())){
                        PreferencesUtil.setTestIdentifier(ConfigActivity.this, false);
                    }else
                        PreferencesUtil.setTestIdentifier(ConfigActivity.this, true);

                    restartApp();
                }
            }
        });
    }

    /**
     * Returns null for null. Otherwise it deletes every \n and \r without inserting a space, e.g.
     * "Ab\r\nCd" becomes "AbCd". It is applied only to the stored name when prefilling.
     */
    private String stripNewLine(String name) {
        if (name == null) {
            return name;
        } else {
            return name.replaceAll("\n", "").replaceAll("\r", "");
        }
    }

    /**
     * Public and taking the clicked View, the signature used by android:onClick handlers.
     */
    public void ShowPolitica(View view) {
        // The policy is fetched once per customer. The getconsent response parses it and opens the
        // dialog, and later taps reuse the parsed document.
        if (policy == null) {
            DataComm.getPolicy(this, domainname, customersigla);
        } else {
            createDialogPolicy();
        }
    }

    /**
     * Finishes this screen after starting DeleteActivity, so going back from there does not return
     * here. father is forwarded in the "servicedata" extra.
     */
    public void ShowDelete(View view) {
        Intent myIntent = new Intent(this, DeleteActivity.class);
        myIntent.putExtra("servicedata",father);
        startActivity(myIntent);
        finish();
    }

    /**
     * Takes the customer from PreferencesUtil.getCustomer rather than from this screen's
     * customersigla field. The outcome returns to CommCall as "resendconfirmationmail" and is
     * shown as a toast.
     */
    public void ResendEmail(View view) {
        DataComm.resendConfirmationEMail(this, PreferencesUtil.getCustomer(this));
    }

    /**
     * Reachable only after the button is revealed by tapping the version label.
     */
    public void ShowExplorer_Click(View view) {
        startActivity(new Intent(this, FileExplorerActivity.class));
    }

    /**
     * Recurses over the view tree. Every view that is not an EditText, containers included, gets a
     * touch listener that hides the keyboard and returns false, so the touch still reaches the
     * view's normal handling. Any touch listener already set on those views is replaced.
     */
    public void setupUI(View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard();
                    return false;
                }
            });
        }
        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * Registers this screen as Globals' current activity each time it comes to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Globals.setCurrentActivity(this);
    }

    /**
     * Skips ids not found in the layout. A null value leaves the field empty, because TextView
     * treats null text as "".
     */
    private void setField(int id, String val) {
        EditText et = findViewById(id);
        if(et!=null)
        et.setText(val);
    }

    /**
     * Reads the text of an EditText or any other TextView. A missing view, empty text or
     * whitespace-only text yields defaultvalue, which is itself "" when null. Non-blank text is
     * returned untrimmed, e.g. " 912345678" keeps its space, has 10 characters and then fails the
     * 9-character phone check.
     */
    private String getValue(int id, String defaultvalue) {
        if (defaultvalue == null) defaultvalue = "";

        View v = findViewById(id);
        if (v == null) return defaultvalue;

        String ret = "";
        if (v instanceof EditText) {
            ret = ((EditText) v).getText().toString();
        } else {
            ret = ((TextView) v).getText().toString();
        }

        if (ret == null || ret.trim().length() == 0) {
            ret = defaultvalue;
        }

        return ret;
    }

    /**
     * Checks run in a fixed order: email, phone, the validated config, name, address, postal code,
     * locality, birth date, the seven custom fields and the two checkboxes. The first failure
     * shows a toast, focuses the field and returns without saving. Only when every check passes
     * are the values written and the follow-up requests sent.
     */
    public void saveConfig(View v) {

        String server;
        String customer;
        String customername;
        try {
            server = servername;
            customer = customersigla;
            customername = this.customername;
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            server = "";
            customer = "";
            customername = "";
        }

        String email = getValue(R.id.dfEmail, "");
        String telef = getValue(R.id.dfphone, "");
        String nome = getValue(R.id.dfNome, "");
        String morada = getValue(R.id.dfMorada, "");
        String codPostal = getValue(R.id.dfCodPostal, "");
        String locPostal = getValue(R.id.dfLocPostal, "");
        String datan = getValue(R.id.dfDatan, "");
        String numsocio = getValue(R.id.dfNumSocio, "");
        String nummilitante = getValue(R.id.dfNumMilitante, "");
        String estrutura = getValue(R.id.dfEstrutura, "");
        String field1 = getValue(R.id.dfField1, "");
        String field2 = getValue(R.id.dfField2, "");
        String field3 = getValue(R.id.dfField3, "");
        String field4 = getValue(R.id.dfField4, "");
        CheckBox cbAssentimento = findViewById(R.id.cbAssentimento);
        CheckBox cbAceitaNotificacao = findViewById(R.id.cbNotificacao);

        // A mandatory email that is empty gets the mandatory message. A mandatory email over 255
        // characters or not matching Patterns.EMAIL_ADDRESS is invalid. An optional email may be
        // blank, but any non-empty text must still match, so "x@" is rejected either way.
        if (mandaemail && email.isEmpty()) {
            CustomToastUtils.getInstance().makeToast(this, getString(R.string.email_mandatory), Toast.LENGTH_SHORT);
            findViewById(R.id.dfEmail).requestFocus();
            return;
        } else if ((mandaemail && email.length() > 255) || (mandaemail && !Patterns.EMAIL_ADDRESS.matcher(email).matches())) {
            CustomToastUtils.getInstance().makeToast(this, getString(R.string.email_invalid), Toast.LENGTH_SHORT);
            findViewById(R.id.dfEmail).requestFocus();
            return;
        } else if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            CustomToastUtils.getInstance().makeToast(this, getString(R.string.email_invalid), Toast.LENGTH_SHORT);
            findViewById(R.id.dfEmail).requestFocus();
            return;
        }

        // When given, the phone must be exactly 9 characters, mandatory or not. Only the length is
        // checked here, so "12345678", with 8 characters, fails.
        if (mandaphone && telef.isEmpty()) {
            CustomToastUtils.getInstance().makeToast(this, getString(R.string.tele_mandatory), Toast.LENGTH_SHORT);
            findViewById(R.id.dfphone).requestFocus();
            return;
        } else if (mandaphone && telef.length() != 9) {
            CustomToastUtils.getInstance().makeToast(this, getString(R.string.tele_invalid), Toast.LENGTH_SHORT);
            findViewById(R.id.dfphone).requestFocus();
            return;
        } else if (!telef.isEmpty() && telef.length() != 9) {
            CustomToastUtils.getInstance().makeToast(this, getString(R.string.tele_invalid), Toast.LENGTH_SHORT);
            findViewById(R.id.dfphone).requestFocus();
            return;
        }

        // This check comes after email and phone, so their format errors are reported even before
        // the customer's config has loaded. A false value means that no configinfo for the current
        // customer has been applied, and nothing is saved.
        if (!validated) {
            CustomToastUtils.getInstance().makeToast(this, getString(R.string.no_entity_found), Toast.LENGTH_SHORT);
            return;
        }

        // Name, morada, postal code and locality have length limits of 255, 255, 20 and 80
        // characters. Each limit is checked only when the field is mandatory.
        if (mandaname && nome.isEmpty()) {
            CustomToastUtils.getInstance().makeToast(this, getString(R.string.name_mandatory), Toast.LENGTH_SHORT);
            findViewById(R.id.dfNome).requestFocus();
            return;
        } else if (mandaname && nome.length() > 255) {
            CustomToastUtils.getInstance().makeToast(this, getString(R.string.nome_invalid), Toast.LENGTH_SHORT);
            findViewById(R.id.dfNome).requestFocus();
            return;
        }

        if (mandaaddress && morada.isEmpty()) {
            CustomToastUtils.getInstance().makeToast(this, getString(R.string.address_mandatory), Toast.LENGTH_SHORT);
            findViewById(R.id.dfMorada).requestFocus();
            return;
        } else if (mandaaddress && morada.length() > 255) {
            CustomToastUtils.getInstance().makeToast(this, getString(R.string.morada_invalid), Toast.LENGTH_SHORT);
            findViewById(R.id.dfMorada).requestFocus();
            return;
        }

        // The address flag covers all three address fields, so each of them must be filled when
        // the flag is set.
        if (mandaaddress && codPostal.isEmpty()) {
            CustomToastUtils.getInstance().makeToast(this, getString(R.string.postal_code_mandatory), Toast.LENGTH_SHORT);
            findViewById(R.id.dfCodPostal).requestFocus();
            return;
        } else if (mandaaddress && codPostal.length() > 20) {
            CustomToastUtils.getInstance().makeToast(this, getString(R.string.codpostal_invalid), Toast.LENGTH_SHORT);
            findViewById(R.id.dfCodPostal).requestFocus();
            return;
        }

        if (mandaaddress && locPostal.isEmpty()) {
            CustomToastUtils.getInstance().makeToast(this, getString(R.string.local_mandatory), Toast.LENGTH_SHORT);
            findViewById(R.id.dfLocPostal).requestFocus();
            return;
        } else if (mandaaddress && locPostal.length() > 80) {
            CustomToastUtils.getInstance().makeToast(this, getString(R.string.locpostal_invalid), Toast.LENGTH_SHORT);
            findViewById(R.id.dfLocPostal).requestFocus();
            return;
        }

        // The birth date is checked only when the field is in use. Non-blank text must parse as
        // dd-MM-yyyy; the parser is lenient by default, so out-of-range parts such as day 31 of
        // month 02 roll over instead of failing, while text like "ab" fails.
        if (usesdatan) {
            if (datan != null && datan.trim().length() > 0) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                    Date d = sdf.parse(datan);
                } catch (Exception ex) {
                    CustomToastUtils.getInstance().makeToast(ConfigActivity.this, getString(R.string.date_invalid), Toast.LENGTH_LONG);
                    findViewById(R.id.dfDatan).requestFocus();
                    return;
                }
            } else {
                if (mandadatan) {
                    CustomToastUtils.getInstance().makeToast(ConfigActivity.this, getString(R.string.date_mandatory), Toast.LENGTH_LONG);
                    findViewById(R.id.dfDatan).requestFocus();
                    return;
                }
            }
        }

        // For custom fields the toast is the server label followed by the is_mandatory or
        // is_invalid string. The 100-character limit applies only when the field is mandatory.
        if (mandasocio && numsocio.isEmpty()) {
            CustomToastUtils.getInstance().makeToast(this, labelsocio + getString(R.string.is_mandatory), Toast.LENGTH_SHORT);
            findViewById(R.id.dfNumSocio).requestFocus();
            return;
        } else if (mandasocio && numsocio.length() > 100) {
            CustomToastUtils.getInstance().makeToast(this, labelsocio + getString(R.string.is_invalid), Toast.LENGTH_SHORT);
            findViewById(R.id.dfNumSocio).requestFocus();
            return;
        }

        if (mandamilitante && nummilitante.isEmpty()) {
            CustomToastUtils.getInstance().makeToast(this, labelmilitante + getString(R.string.is_mandatory), Toast.LENGTH_SHORT);
            findViewById(R.id.dfNumMilitante).requestFocus();
            return;
        } else if (mandamilitante && nummilitante.length() > 100) {
            CustomToastUtils.getInstance().makeToast(this, labelmilitante + getString(R.string.is_invalid), Toast.LENGTH_SHORT);
            findViewById(R.id.dfNumMilitante).requestFocus();
            return;
        }

        if (mandaestrutura && estrutura.isEmpty()) {
            CustomToastUtils.getInstance().makeToast(this, labelestrutura + getString(R.string.is_mandatory), Toast.LENGTH_SHORT);
            findViewById(R.id.dfEstrutura).requestFocus();
            return;
        } else if (mandaestrutura && estrutura.length() > 100) {
            CustomToastUtils.getInstance().makeToast(this, labelestrutura + getString(R.string.is_invalid), Toast.LENGTH_SHORT);
            findViewById(R.id.dfEstrutura).requestFocus();
            return;
        }

        if (mandafield1 && field1.isEmpty()) {
            CustomToastUtils.getInstance().makeToast(this, labelfield1 + getString(R.string.is_mandatory), Toast.LENGTH_SHORT);
            findViewById(R.id.dfField1).requestFocus();
            return;
        } else if (mandafield1 && field1.length() > 100) {
            CustomToastUtils.getInstance().makeToast(this, labelfield1 + getString(R.string.is_invalid), Toast.LENGTH_SHORT);
            findViewById(R.id.dfField1).requestFocus();
            return;
        }

        if (mandafield2 && field2.isEmpty()) {
            CustomToastUtils.getInstance().makeToast(this, labelfield2 + getString(R.string.is_mandatory), Toast.LENGTH_SHORT);
            findViewById(R.id.dfField2).requestFocus();
            return;
        } else if (mandafield2 && field2.length() > 100) {
            CustomToastUtils.getInstance().makeToast(this, labelfield2 + getString(R.string.is_invalid), Toast.LENGTH_SHORT);
            findViewById(R.id.dfField2).requestFocus();
            return;
        }

        if (mandafield3 && field3.isEmpty()) {
            CustomToastUtils.getInstance().makeToast(this, labelfield3 + getString(R.string.is_mandatory), Toast.LENGTH_SHORT);
            findViewById(R.id.dfField3).requestFocus();
            return;
        } else if (mandafield3 && field3.length() > 100) {
            CustomToastUtils.getInstance().makeToast(this, labelfield3 + getString(R.string.is_invalid), Toast.LENGTH_SHORT);
            findViewById(R.id.dfField3).requestFocus();
            return;
        }

        if (mandafield4 && field4.isEmpty()) {
            CustomToastUtils.getInstance().makeToast(this, labelfield4 + getString(R.string.is_mandatory), Toast.LENGTH_SHORT);
            findViewById(R.id.dfField4).requestFocus();
            return;
        } else if (mandafield4 && field4.length() > 100) {
            CustomToastUtils.getInstance().makeToast(this, labelfield4 + getString(R.string.is_invalid), Toast.LENGTH_SHORT);
            findViewById(R.id.dfField4).requestFocus();
            return;
        }

        // Both checkboxes must be ticked on every save. Consent is checked before notifications,
        // so only the first missing one is reported.
        if (!cbAssentimento.isChecked()) {
            findViewById(R.id.cbAssentimento).requestFocus();
            CustomToastUtils.getInstance().makeToast(this, getString(R.string.accept_privacy_mandatory), Toast.LENGTH_SHORT);
            return;
        }

        if (!cbAceitaNotificacao.isChecked()) {
            findViewById(R.id.cbNotificacao).requestFocus();
            CustomToastUtils.getInstance().makeToast(this, getString(R.string.accept_comunication_mandatory), Toast.LENGTH_SHORT);
            return;
        }

        // The same default preferences as the prefs field, read again under a local name.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // email não obrigatório e vazio: um email válido já guardado
        // é substituído por um identificador fictício
        if (!mandaemail && email.isEmpty()) {
            // A stored value that is not a valid address, either empty or a UUID from an earlier
            // save, is kept as it is, so the identifier stays the same across saves. Only a stored
            // real address is replaced by a new UUID.
            email = prefs.getString("key_email", "");
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                email = UUID.randomUUID().toString();
            }
        }

        SharedPreferences.Editor editor = prefs.edit();
        // All values go through one editor and take effect together; apply updates memory at once
        // and writes to disk in the background.
        editor.putString("key_customer", customer);
        editor.putString("key_server", server);
        editor.putString("key_customername", customername);

        editor.putString("key_email", email);
        editor.putString("key_nome", nome);
        editor.putString("key_morada", morada);
        editor.putString("key_telefone", telef);
        editor.putString("key_codpostal", codPostal);
        editor.putString("key_locpostal", locPostal);
        editor.putString("key_datan", datan);
        editor.putString("key_socio", numsocio);
        editor.putString("key_militante", nummilitante);
        editor.putString("key_estrutura", estrutura);
        editor.putString("key_field1", field1);
        editor.putString("key_field2", field2);
        editor.putString("key_field3", field3);
        editor.putString("key_field4", field4);

        // Province and municipality selections are cleared on every save.
        editor.putString("key_prov","");
        editor.putString("key_mun","");

        PreferencesUtil.setDomainName(this, domainname);

        // Consent is recorded as "s", the same yes marker that the server config uses for its
        // flags.
        editor.putString("key_assentimento", "s");

        editor.apply();
        // Cached application and survey data from any earlier customer are dropped before the new
        // customer's info is requested. The form is hidden and submit disabled until customerinfo
        // answers.
        Globals.dropApplication();
        Globals.dropSurveys();
        loadField(false);

        // getCustomerInfo answers in CommCall as "customerinfo"; sendConfig runs at once without
        // waiting for that answer.
        DataComm.getCustomerInfo(this, this, customer, "s");
        sendConfig();
    }

    /**
     * Network state is read once, at save time. Online, the registration is sent now; offline, it
     * is recorded in the local database through saveAppReg.
     */
    private void sendConfig() {
        boolean connected = NetworkUtils.networkAvailable();
        if (connected) {
            DataComm.sendAppReg(this);
        } else {
            saveAppReg();
        }
    }

    /**
     * Stores an "appreg" entry with a null payload and the current time in epoch milliseconds.
     */
    private void saveAppReg() {
        DBHelper db = DBHelper.get();
        long datalong = System.currentTimeMillis();
        db.saveWebservice("appreg", null, datalong);
    }

    /**
     * True shows the form and title, hides the loading indicator and makes submit clickable; false
     * does the reverse. It is called with false while a request for the current customer is in
     * flight.
     */
    private void loadField(boolean load) {
        findViewById(R.id.submit_button).setClickable(load);
        act.findViewById(R.id.loadingConfig).setVisibility(load ? View.GONE : View.VISIBLE);
        act.findViewById(R.id.lnrConfig).setVisibility(load ? View.VISIBLE : View.GONE);
        act.findViewById(R.id.txtTitle).setVisibility(load ? View.VISIBLE : View.GONE);
    }

    /**
     * Dispatches on action, and answers can arrive in any order. Branches that touch views post to
     * the main looper or use runOnUiThread, while "loadareas" and a successful "customerinfo" run
     * on whichever thread delivers the callback.
     */
    @Override
    public void CommCall(String action, final boolean ok, final Object result) {

        // Only ok decides the message; the result object is not read in this branch.
        if ("resendconfirmationmail".equals(action)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (ok) {
                        CustomToastUtils.getInstance().makeToast(App.getAppContext(),
                                getString(R.string.email_sent_go_check),
                                Toast.LENGTH_LONG);
                    } else {
                        CustomToastUtils.getInstance().makeToast(App.getAppContext(),
                                getString(R.string.invalid_data),
                                Toast.LENGTH_LONG);
                    }
                }
            });

        }

        if ("configinfo".equals(action)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (ok) {
                        try {
                            String webResp = (String) result;

                            // Every flag is read from an element under /data/customer and is on
                            // only when its text equals "s", so a missing element or another value
                            // such as "S" counts as off.
                            Document configResp = ProcessXml.getDocumentFromXmlString(webResp);

                            usesphone = "s".equals(ProcessXml.get(configResp, "/data/customer/usesphone"));
                            usesaddress = "s".equals(ProcessXml.get(configResp, "/data/customer/usesaddress"));
                            usesdatan = "s".equals(ProcessXml.get(configResp, "/data/customer/usesdatan"));
                            usessocio = "s".equals(ProcessXml.get(configResp, "/data/customer/usessocio"));
                            usesmilitante = "s".equals(ProcessXml.get(configResp, "/data/customer/usesmilitante"));
                            usesestrutura = "s".equals(ProcessXml.get(configResp, "/data/customer/usesestrutura"));
                            usesfield1 = "s".equals(ProcessXml.get(configResp, "/data/customer/usesfield1"));
                            usesfield2 = "s".equals(ProcessXml.get(configResp, "/data/customer/usesfield2"));
                            usesfield3 = "s".equals(ProcessXml.get(configResp, "/data/customer/usesfield3"));
                            usesfield4 = "s".equals(ProcessXml.get(configResp, "/data/customer/usesfield4"));

                            // Each optional field's label and input are shown or removed together;
                            // morada, postal code and locality all follow usesaddress.
                            act.findViewById(R.id.lblphone).setVisibility(usesphone ? View.VISIBLE : View.GONE);
                            act.findViewById(R.id.dfphone).setVisibility(usesphone ? View.VISIBLE : View.GONE);

                            act.findViewById(R.id.lblMorada).setVisibility(usesaddress ? View.VISIBLE : View.GONE);
                            act.findViewById(R.id.dfMorada).setVisibility(usesaddress ? View.VISIBLE : View.GONE);

                            act.findViewById(R.id.lblCodPostal).setVisibility(usesaddress ? View.VISIBLE : View.GONE);
                            act.findViewById(R.id.dfCodPostal).setVisibility(usesaddress ? View.VISIBLE : View.GONE);

                            act.findViewById(R.id.lblLocPostal).setVisibility(usesaddress ? View.VISIBLE : View.GONE);
                            act.findViewById(R.id.dfLocPostal).setVisibility(usesaddress ? View.VISIBLE : View.GONE);

                            act.findViewById(R.id.lblDatan).setVisibility(usesdatan ? View.VISIBLE : View.GONE);
                            act.findViewById(R.id.dfDatan).setVisibility(usesdatan ? View.VISIBLE : View.GONE);

                            act.findViewById(R.id.lblNumSocio).setVisibility(usessocio ? View.VISIBLE : View.GONE);
                            act.findViewById(R.id.dfNumSocio).setVisibility(usessocio ? View.VISIBLE : View.GONE);

                            act.findViewById(R.id.lblNumMilitante).setVisibility(usesmilitante ? View.VISIBLE : View.GONE);
                            act.findViewById(R.id.dfNumMilitante).setVisibility(usesmilitante ? View.VISIBLE : View.GONE);

                            act.findViewById(R.id.lblEstrutura).setVisibility(usesestrutura ? View.VISIBLE : View.GONE);
                            act.findViewById(R.id.dfEstrutura).setVisibility(usesestrutura ? View.VISIBLE : View.GONE);

                            act.findViewById(R.id.lblField1).setVisibility(usesfield1 ? View.VISIBLE : View.GONE);
                            act.findViewById(R.id.dfField1).setVisibility(usesfield1 ? View.VISIBLE : View.GONE);

                            act.findViewById(R.id.lblField2).setVisibility(usesfield2 ? View.VISIBLE : View.GONE);
                            act.findViewById(R.id.dfField2).setVisibility(usesfield2 ? View.VISIBLE : View.GONE);

                            act.findViewById(R.id.lblField3).setVisibility(usesfield3 ? View.VISIBLE : View.GONE);
                            act.findViewById(R.id.dfField3).setVisibility(usesfield3 ? View.VISIBLE : View.GONE);

                            act.findViewById(R.id.lblField4).setVisibility(usesfield4 ? View.VISIBLE : View.GONE);
                            act.findViewById(R.id.dfField4).setVisibility(usesfield4 ? View.VISIBLE : View.GONE);

                            mandaemail = "s".equals(ProcessXml.get(configResp, "/data/customer/mandatoryemail"));
                            mandaphone = "s".equals(ProcessXml.get(configResp, "/data/customer/mandatoryphone"));
                            mandaname = "s".equals(ProcessXml.get(configResp, "/data/customer/mandatoryname"));
                            mandaaddress = "s".equals(ProcessXml.get(configResp, "/data/customer/mandatoryaddress"));
                            mandadatan = "s".equals(ProcessXml.get(configResp, "/data/customer/mandatorydatan"));
                            mandasocio = "s".equals(ProcessXml.get(configResp, "/data/customer/mandatorysocio"));
                            mandamilitante = "s".equals(ProcessXml.get(configResp, "/data/customer/mandatorymilitante"));
                            mandaestrutura = "s".equals(ProcessXml.get(configResp, "/data/customer/mandatoryestrutura"));
                            mandafield1 = "s".equals(ProcessXml.get(configResp, "/data/customer/mandatoryfield1"));
                            mandafield2 = "s".equals(ProcessXml.get(configResp, "/data/customer/mandatoryfield2"));
                            mandafield3 = "s".equals(ProcessXml.get(configResp, "/data/customer/mandatoryfield3"));
                            mandafield4 = "s".equals(ProcessXml.get(configResp, "/data/customer/mandatoryfield4"));

                            // A field that is not shown can't be mandatory. For example, usesphone
                            // "n" with mandatoryphone "s" leaves mandaphone false, so saveConfig
                            // never demands a hidden value.
                            if (!usesphone) mandaphone = false;
                            if (!usesaddress) mandaaddress = false;
                            if (!usesdatan) mandadatan = false;
                            if (!usessocio) mandasocio = false;
                            if (!usesmilitante) mandamilitante = false;
                            if (!usesestrutura) mandaestrutura = false;
                            if (!usesfield1) mandafield1 = false;
                            if (!usesfield2) mandafield2 = false;
                            if (!usesfield3) mandafield3 = false;
                            if (!usesfield4) mandafield4 = false;

                            // The legend is shown as soon as at least one of the twelve fields is
                            // mandatory.
                            if (!mandaemail && !mandaphone && !mandaname && !mandaaddress && !mandadatan && !mandasocio && !mandamilitante && !mandaestrutura
                                    && !mandafield1 && !mandafield2 && !mandafield3 && !mandafield4) {
                                act.findViewById(R.id.txtLegenda).setVisibility(View.GONE);
                            } else {
                                act.findViewById(R.id.txtLegenda).setVisibility(View.VISIBLE);
                            }

                            // A mandatory field gets "*" after its label, so a label "X" becomes
                            // "X*".
                            if (usesphone) {
                                String lblphone = getResources().getText(R.string.config_text_telefone).toString();
                                ((TextView) act.findViewById(R.id.lblphone)).setText(mandaphone ? lblphone + "*" : lblphone);
                            }

                            // Custom labels are read only for fields in use. The label of an
                            // unused field keeps its earlier value, "" at first, which is also the
                            // prefix its toasts would use.
                            if (usessocio) {
                                labelsocio = ProcessXml.get(configResp, "/data/customer/socio");
                                ((TextView) act.findViewById(R.id.lblNumSocio)).setText(mandasocio ? labelsocio + "*" : labelsocio);
                            }

                            if (usesmilitante) {
                                labelmilitante = ProcessXml.get(configResp, "/data/customer/militante");
                                ((TextView) act.findViewById(R.id.lblNumMilitante)).setText(mandamilitante ? labelmilitante + "*" : labelmilitante);
                            }

                            if (usesestrutura) {
                                labelestrutura = ProcessXml.get(configResp, "/data/customer/estrutura");
                                ((TextView) act.findViewById(R.id.lblEstrutura)).setText(mandaestrutura ? labelestrutura + "*" : labelestrutura);
                            }

                            if (usesfield1) {
                                labelfield1 = ProcessXml.get(configResp, "/data/customer/field1");
                                ((TextView) act.findViewById(R.id.lblField1)).setText(mandafield1 ? labelfield1 + "*" : labelfield1);
                            }

                            if (usesfield2) {
                                labelfield2 = ProcessXml.get(configResp, "/data/customer/field2");
                                ((TextView) act.findViewById(R.id.lblField2)).setText(mandafield2 ? labelfield2 + "*" : labelfield2);
                            }

                            if (usesfield3) {
                                labelfield3 = ProcessXml.get(configResp, "/data/customer/field3");
                                ((TextView) act.findViewById(R.id.lblField3)).setText(mandafield3 ? labelfield3 + "*" : labelfield3);
                            }

                            if (usesfield4) {
                                labelfield4 = ProcessXml.get(configResp, "/data/customer/field4");
                                ((TextView) act.findViewById(R.id.lblField4)).setText(mandafield4 ? labelfield4 + "*" : labelfield4);
                            }

                            // The email label text is set in both branches before
                            // setValidadoOnEmail appends to it, so the status is added to a fresh
                            // label rather than after an earlier copy.
                            if (mandaemail) {
                                ((TextView) act.findViewById(R.id.lblemail)).setText(getResources().getText(R.string.config_text_email_mad));
                                setValidadoOnEmail();
                            } else {
                                ((TextView) act.findViewById(R.id.lblemail)).setText(getResources().getText(R.string.config_text_email));
                                setValidadoOnEmail();
                            }

                            // The labels for name, address and birth date change only when those
                            // fields are mandatory. Otherwise they keep the layout's text or the
                            // text set for an earlier customer.
                            if (mandaname)
                                ((TextView) act.findViewById(R.id.lblNome)).setText(getResources().getText(R.string.config_text_nome_mand));

                            if (mandaaddress) {
                                ((TextView) act.findViewById(R.id.lblMorada)).setText(getResources().getText(R.string.config_text_morada_mad));
                                ((TextView) act.findViewById(R.id.lblCodPostal)).setText(getResources().getText(R.string.config_text_codpostal_mad));
                                ((TextView) act.findViewById(R.id.lblLocPostal)).setText(getResources().getText(R.string.config_text_locpostal_mad));
                            }

                            if (mandadatan)
                                ((TextView) act.findViewById(R.id.lblDatan)).setText(getResources().getText(R.string.config_text_datan_mad));

                            // Set only once a parsed response has been applied; an unparseable
                            // one leaves saving blocked.
                            validated = configResp != null;
                            // Reached only when the whole response was applied. An exception
                            // anywhere above skips it, leaving the form as loadField last left it,
                            // while the loading indicator is still hidden below.
                            loadField(true);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        // Submit becomes clickable again, but validated stays false, so a save
                        // attempt stops at the no_entity_found toast.
                        CustomToastUtils.getInstance().makeToast(ConfigActivity.this, getString(R.string.error_found_call_entity), Toast.LENGTH_SHORT);
                        findViewById(R.id.submit_button).setClickable(true);
                    }
                    // The loading indicator is hidden after success, failure or an exception
                    // alike.
                    findViewById(R.id.loadingConfig).setVisibility(View.GONE);
                }
            });
        }

        // The raw answer goes to Globals.saveSurveys whether or not it parses. Each area node
        // becomes an InterestEntry; if one throws, the loop stops and the entries built before it
        // are still handed to InterestUtils.setupEntrySet. Nothing is set up when the document
        // can't be parsed.
        if (ok && "loadareas".equals(action)) {
            String res = (String) result;
            Globals.saveSurveys(res);

            List<InterestEntry> entries = new ArrayList<>();

            Document doc = ProcessXml.getDocumentFromXmlString(res);
            if (doc != null) {
                Node areas = ProcessXml.getNode(doc, "/data/areas");
                NodeList list = ProcessXml.getNodeList(areas, "area");
                try {
                    for (int i = 0; i < list.getLength(); i++) {
                        Node n = list.item(i);
                        InterestEntry l = new InterestEntry(n);
                        entries.add(l);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                InterestUtils.setupEntrySet(entries, this);
            }
        }

        // A failed getconsent is ignored; policy stays null, so the next tap asks again.
        if (ok && "getconsent".equals(action)) {
            // The dialog is built and shown on the main thread, whatever thread delivered the
            // answer.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String xml = (String) result;
                    policy = ProcessXml.getDocumentFromXmlString(xml);
                    createDialogPolicy();
                }
            });
        }

        // On success the application XML is saved and its images fetched, and
        // first_time_setting_interests is set true. Areas are requested only when Utils.activeOk()
        // holds, and the main activity opens at once without waiting for them, after which this
        // screen finishes.
        if ("customerinfo".equals(action)) {
            if (ok) {
                String xml = (String) result;
                Globals.saveApplication(xml);
                Document doc = ProcessXml.getDocumentFromXmlString(xml);
                ImageUtils.getAllImagesFromXML(doc);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("first_time_setting_interests", true);
                editor.apply();

                // The "loadareas" answer comes back to this object's CommCall, and finish() does
                // not prevent that call.
                if (Utils.activeOk()) {
                    DataComm.getCustomerAreas(this, customersigla);
                }
                Utils.startMainActivity(this, new Intent());
                finish();
            } else {
                // The toast and loadField(true) are posted to the main thread so the user can
                // retry. The preferences already written by saveConfig are kept.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        CustomToastUtils.getInstance().makeToast(App.getAppContext(),
                                getString(R.string.connection_error_try_again),
                                Toast.LENGTH_LONG);
                        loadField(true);
                    }
                });
            }
        }
    }

    /**
     * Only in configuration mode, appends a colored status after the email label: a green
     * "Validado" when Utils.isEmailChecked() is true, otherwise a red "Não Validado". The leading
     * spaces separate it from the label text, which must be set first.
     */
    private void setValidadoOnEmail() {
        boolean pressed = getIntent().getBooleanExtra("pressed", false);
        if (pressed) {
            String s = Utils.isEmailChecked() ? "      Validado" : "      Não Validado";
            Spannable spannable = new SpannableString(s);
            spannable.setSpan(new ForegroundColorSpan(Utils.isEmailChecked() ? Color.GREEN : Color.RED ), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView) act.findViewById(R.id.lblemail)).append(spannable);
        }
    }

    /**
     * Sorts the shared provin_muni.provincias array in place, so the adapter and the listener's
     * index lookup both use the same sorted order. The stored key_prov is selected when found; an
     * empty or unknown value selects the first province.
     */
    private void openProvinciaSpinner() {
        TextView tv = findViewById(R.id.provincia_txt);
        Spinner spinner = findViewById(R.id.provincia_spinner);
        String oldSelection = prefs.getString("key_prov", "");
        int i = 0;
        Arrays.sort(provin_muni.provincias);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
                android.R.layout.simple_spinner_item, provin_muni.provincias);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        tv.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE);
        if (!oldSelection.equals("")) {
            for (int j = 0; j < provin_muni.provincias.length; j++) {
                if (provin_muni.provincias[j].equals(oldSelection)) {
                    i = j;
                    break;
                }
            }
            spinner.setSelection(i);
        } else {
            spinner.setSelection(0);
        }
        // A Spinner also calls onItemSelected for the selection made at setup, once it is laid
        // out, so the municipality spinner is filled for the first province without a tap.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String provincia = provin_muni.provincias[i];
                openMunicipioSpinner(provincia);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Sorts the array from getHardCodedArray in place before showing it. The stored key_mun is
     * selected when found; an empty value selects the first entry, and the list is enabled only
     * when it has at least two entries.
     */
    private void openMunicipioSpinner(String provincia) {
        TextView tv = findViewById(R.id.municipio_txt);
        Spinner spinner = findViewById(R.id.municipio_spinner);
        String oldSelection = prefs.getString("key_mun", "");
        int i = 0;
        String[] arrayMun = provin_muni.getHardCodedArray(provincia);
        Arrays.sort(arrayMun);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
                android.R.layout.simple_spinner_item, arrayMun);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        tv.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE);
        if (!oldSelection.equals("")) {
            try {
                // When the stored name is not in the list, the loop reaches index length and
                // arrayMun[length] throws, and the catch selects the first entry; with 3
                // municipalities and no match, i reaches 3.
                for (i = 0; i <= arrayMun.length; i++) {
                    if (arrayMun[i].equals(oldSelection)) {
                        break;
                    }
                }
                spinner.setSelection(i);
            } catch (ArrayIndexOutOfBoundsException ex) {
                ex.printStackTrace();
                spinner.setSelection(0);
            }
        } else {
            spinner.setSelection(0);
        }
        adapter.notifyDataSetChanged();
        if (arrayMun.length == 1) {
            spinner.setEnabled(false);
        }
        // With zero or one entry there is nothing to pick, so the spinner is disabled. Otherwise
        // it is enabled again, which also clears a disable left from an earlier province.
        if (adapter.isEmpty() || adapter.getCount() <= 1) {
            spinner.setEnabled(false);
        } else {
            spinner.setEnabled(true);
        }
    }

    /**
     * Combining FLAG_ACTIVITY_NEW_TASK with FLAG_ACTIVITY_CLEAR_TASK starts StartupActivity in a
     * fresh task, removing this screen and the others of the old task. It follows a change of the
     * test identifier, so startup runs again under the new setting.
     */
    private void restartApp() {
        Intent mStartActivity = new Intent(this, StartupActivity.class);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(mStartActivity);
    }

    /**
     * Requires policy to be set. The title and description come from /data/title and
     * /data/description. The description is passed through HtmlUtils.wrap, rendered with
     * Html.fromHtml into a padded TextView, and given LinkMovementMethod so its links respond to
     * taps.
     */
    private void createDialogPolicy() {
        String title = ProcessXml.get(policy, "/data/title");
        String text = ProcessXml.get(policy, "/data/description");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNeutralButton("Fechar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.setTitle(title);
        TextView tv = new TextView(this);
        tv.setPadding(30, 20, 30, 0);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(Html.fromHtml(HtmlUtils.wrap(text)));
        alert11.setView(tv);
        alert11.show();
        // An AlertDialog's buttons exist only once it has been shown, so the neutral button's
        // color can be set only after show(); getButton returns null before that.
        alert11.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(Color.BLACK);
    }

    /**
     * Hides the keyboard through the focused view's window token, so nothing happens when no view
     * has focus.
     */
    private void hideSoftKeyboard() {
        try {
            InputMethodManager inputMgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            if (inputMgr != null && getCurrentFocus() != null) {
                inputMgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

    }

}
