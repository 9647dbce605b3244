/*
 * Builds a chain of dropdowns from a hierarchy tree stored as JSON in preferences, and turns the
 * user's path through it into a server name, domain, customer name and customer sigla. onCreate
 * parses the tree and populateLayout adds the top spinner. Each spinner's selection listener then
 * refills a lower spinner whose label matches, appends a new level through buildNextLevel, or
 * trims lower levels through removeNextLevel. All of these share the four selection fields and
 * spinnerHierarchyList. After every selection checkNumberOfHierarchySpinner can pick a lone leaf
 * by itself, and checkHierarchy validates the fields before saving them or handing them back to
 * the caller, depending on configExists.
 */
package com.belmelia.comunidade.activities.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.belmelia.comunidade.R;
import com.belmelia.comunidade.application.App;
import com.belmelia.comunidade.data.response.hierarchy.Descendant;
import com.belmelia.comunidade.data.response.hierarchy.HierarchyResponse;
import com.belmelia.comunidade.layouts.HierarchySpinner;
import com.belmelia.comunidade.layouts.HierarchyString;
import com.belmelia.comunidade.listadapters.HierarchyAdapter;
import com.belmelia.comunidade.services.ServiceData;
import com.belmelia.comunidade.utils.ColorUtils;
import com.belmelia.comunidade.utils.CustomToastUtils;
import com.belmelia.comunidade.utils.PreferencesUtil;
import com.belmelia.comunidade.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HierarchyActivity extends Activity {
    /**
     * Service data taken from the intent extras; here it is only passed on to pick the title
     * colour.
     */
    private ServiceData father = null;
    /**
     * Tree parsed from the stored JSON; it stays null when no JSON is stored, and then no spinner
     * is ever built.
     */
    private HierarchyResponse hierarchyResponse;
    /**
     * Server name and domain are always written or cleared together, from the name and domain of a
     * picked node that carries a domain.
     */
    private String servername;
    /**
     * Spinners in screen order, with the top level at index 0; removeNextLevel and the listeners
     * rely on this order to know which levels lie below a given spinner.
     */
    private List<HierarchySpinner> spinnerHierarchyList;
    private String domainname;
    /**
     * Customer name and sigla are likewise always written or cleared together, from the name and
     * sigla of a picked node that carries a sigla.
     */
    private String customername;
    private String customersigla;
    /**
     * When true, a valid choice is handed back to the calling activity as a result; when false, it
     * is saved to preferences as a first setup and StartupActivity is opened.
     */
    private boolean configExists = false;

    @Override
    protected void onCreate(Bundle savedInstaceState) {
        super.onCreate(savedInstaceState);
        // A window feature has to be requested before setContentView, which is why these calls
        // come first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_hierarchy);

        Utils.setPageImages(this);

        // Without extras, father stays null and configExists stays false, so a valid choice takes
        // the first-setup path.
        if (getIntent().getExtras() != null) {
            this.father = (ServiceData) getIntent().getExtras().getSerializable("servicedata");
            configExists = getIntent().getBooleanExtra("configExists", false);
        }

        final TextView txtTitle = findViewById(R.id.txtTitle);
        // The "pressed" extra only changes the title and header image; whether the choice is saved
        // or returned depends on configExists alone.
        boolean pressed = getIntent().getBooleanExtra("pressed", false);
        if (pressed) {
            txtTitle.setText("Configuração");
        } else {
            txtTitle.setText("Registo");
            ((ImageView) findViewById(R.id.imageheader)).setImageResource(
                    R.drawable.comunidade_global_landscape_v2);
        }

        // father may still be null here when the intent carried no extras.
        ColorUtils.setTitleColor(txtTitle, this.father, "settings");

        // With no stored JSON, or an empty string, the hierarchy section stays empty and there is
        // nothing to select.
        final String hierarchyJson = PreferencesUtil.getHierarchyJson(this);
        if (hierarchyJson != null && !hierarchyJson.isEmpty()) {
            final Gson gson = new Gson();
            // Gson maps the JSON onto HierarchyResponse; the root nodes then come from
            // getHierarchies.
            this.hierarchyResponse = gson.fromJson(hierarchyJson, HierarchyResponse.class);
            this.populateLayout();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The cancelled result is only set when configExists is true, the same case in which
        // checkHierarchy would otherwise return RESULT_OK with the chosen values.
        if (this.configExists) {
            setResult(Activity.RESULT_CANCELED, new Intent());
            finish();
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden button also gives up its space in the layout.
     */
    private void setButtonVisibility(final boolean visible) {
        final ImageView submitButton = findViewById(R.id.submit_button);
        submitButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks only at the spinner at index 0. When its node list holds exactly one node and that
     * node has no children, the node's values are copied into the fields, checkHierarchy runs, and
     * the section and button are hidden so no one-answer choice is shown. Any other count,
     * including zero, shows both. A single node that still has children changes nothing here.
     */
    private void checkNumberOfHierarchySpinner() {
        if (this.spinnerHierarchyList != null && !this.spinnerHierarchyList.isEmpty()) {
            final HierarchySpinner hierarchySpinner = this.spinnerHierarchyList.get(0);

            final List<Descendant> descendantList = hierarchySpinner.getDescendantList();
            if (descendantList != null) {
                if (descendantList.size() == 1) {
                    // auto selection of the first option
                    final Descendant descendant = descendantList.get(0);

                    // selects only if is the last level
                    if (descendant.getDescendants() == null || descendant.getDescendants().isEmpty()) {
                        // Unlike the listeners, these checks test only for null; empty or blank
                        // strings are left for checkHierarchy to reject.
                        if (descendant.getDomain() != null) {
                            this.servername = descendant.getName();
                            this.domainname = descendant.getDomain();
                        }

                        if (descendant.getSigla() != null) {
                            this.customersigla = descendant.getSigla().toString();
                            this.customername = descendant.getName();
                        }

                        // checkHierarchy may finish the activity here. If a field is still missing
                        // it shows a toast instead, and the section and button are hidden anyway
                        // by the next calls.
                        this.checkHierarchy();
                        this.setHierarchyVisibility(false);
                        this.setButtonVisibility(false);
                    }
                } else {
                    this.setHierarchyVisibility(true);
                    this.setButtonVisibility(true);
                }
            }
        }
    }

    private void makeLayoutVisible() {
        this.setHierarchyVisibility(true);
        this.setButtonVisibility(true);
    }

    /**
     * hierarchy_section holds every level's label view and spinner, in the order they were added.
     */
    private void setHierarchyVisibility(final boolean visible) {
        final LinearLayout hierarchySection = findViewById(R.id.hierarchy_section);
        hierarchySection.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Removes every level below the given spinner, taking both its label view (kept as the
     * spinner's tag) and the spinner off the screen and out of spinnerHierarchyList. For example,
     * with levels [0,1,2,3] and spinner 1, levels 2 and 3 go and [0,1] remain.
     */
    private void removeNextLevel(final HierarchySpinner descedantSpinnerInstance) {
        final LinearLayout hierarchySection = findViewById(R.id.hierarchy_section);

        final List<HierarchySpinner> hierarchySpinnerToRemoveList = new ArrayList<>();
        if (this.spinnerHierarchyList != null && !this.spinnerHierarchyList.isEmpty()) {
            // indexOf gives -1 for a spinner not in the list; the loop then starts at 0 and
            // removes every level.
            final int lastIndex = this.spinnerHierarchyList.indexOf(descedantSpinnerInstance);
            // Removals from the list are only collected here and carried out after the loop, so
            // the indices used while walking it stay valid.
            for (int i = lastIndex + 1; i != this.spinnerHierarchyList.size(); i++) {
                final HierarchySpinner hierarchySpinner = this.spinnerHierarchyList.get(i);

                final TextView descendantsLabelTextView = (TextView) hierarchySpinner.getTag();
                hierarchySection.removeView(descendantsLabelTextView);
                hierarchySection.removeView(hierarchySpinner);
                hierarchySpinnerToRemoveList.add(hierarchySpinner);
            }
        }

        for (final HierarchySpinner hierarchySpinner : hierarchySpinnerToRemoveList) {
            if (this.spinnerHierarchyList != null) {
                this.spinnerHierarchyList.remove(hierarchySpinner);
            }
        }
    }

    /**
     * Gives a spinner full width and wrapped height, small_spacing padding on all four sides, and
     * a 10dp bottom margin that spaces the levels apart.
     */
    private void setSpinnerStyle(final HierarchySpinner descendantSpinner) {
        final int smallSize = (int) this.getResources().getDimension(R.dimen.small_spacing);

        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // applyDimension converts 10dp into pixels for the screen density, for example 20 px at
        // density 2.0 or 30 px at 3.0.
        int margin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                10,
                this.getResources().getDisplayMetrics());
        layoutParams.setMargins(0, 0, 0, margin);

        descendantSpinner.setBackgroundResource(R.drawable.gradient_spinner);
        descendantSpinner.setPadding(smallSize, smallSize, smallSize, smallSize);
        descendantSpinner.setLayoutParams(layoutParams);
    }

    /**
     * Builds the top level from the tree's root nodes and starts spinnerHierarchyList over, so it
     * is meant to run once, from onCreate. Like every level, the spinner carries its label, its
     * node list and its label view as tag, and its own listener that maps positions back to nodes.
     */
    private void populateLayout() {
        final LinearLayout hierarchySection = findViewById(R.id.hierarchy_section);

        this.spinnerHierarchyList = new ArrayList<>();

        if (this.hierarchyResponse != null && !this.hierarchyResponse.getHierarchies().isEmpty()) {
            final ArrayList<HierarchyString> optionsList = new ArrayList<HierarchyString>();
            // Index 0 is the placeholder with no node, so adapter position p stands for root node
            // p-1; for example, position 2 is the second root.
            optionsList.add(new HierarchyString("Selecione uma opção", null));

            String descendantsLabel = "";
            for (final Descendant descendant : this.hierarchyResponse.getHierarchies()) {
                final String hierarchyDescendantName = descendant.getName();
                optionsList.add(new HierarchyString(hierarchyDescendantName, descendant));

                // Each pass overwrites the label, so the level's caption is the label of the last
                // node in the list; if the nodes carry different labels, the last one wins.
                descendantsLabel = descendant.getLabel();
            }

            final TextView descendantsLabelTextView = new TextView(this.getApplicationContext());
            descendantsLabelTextView.setTextSize(16);
            descendantsLabelTextView.setTextColor(Color.WHITE);
            descendantsLabelTextView.setText(descendantsLabel);

            final HierarchySpinner descendantSpinner = new HierarchySpinner(this.getApplicationContext());
            descendantSpinner.setBackgroundColor(Color.WHITE);
            descendantSpinner.setLabel(descendantsLabel);
            descendantSpinner.setDescendantList(this.hierarchyResponse.getHierarchies());
            // The label view is stored as the tag so that removeNextLevel and UpdateNextLevel can
            // reach it from the spinner alone.
            descendantSpinner.setTag(descendantsLabelTextView);
            this.setSpinnerStyle(descendantSpinner);

            final HierarchyAdapter hierarchyAdapter = new HierarchyAdapter(
                    this.getApplicationContext(),
                    optionsList);
            hierarchyAdapter.setDropDownViewResource(R.layout.hierarchy_spinner_dropdown_item);
            descendantSpinner.setAdapter(hierarchyAdapter);
            descendantSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                    final TextView textView = (TextView) view;
                    textView.setTextColor(Color.BLACK);

                    // position indexes optionsList directly because the adapter was built from
                    // this same list in the same order.
                    final HierarchyString hierarchyString = optionsList.get(position);

                    // select default option
                    if (textView.getText().toString().equals("Selecione uma opção")) {
                        // Choosing the placeholder drops every lower level and clears all four
                        // fields, so a submit fails validation until a full path is picked again.
                        HierarchyActivity.this.removeNextLevel(descendantSpinner);

                        HierarchyActivity.this.servername = null;
                        HierarchyActivity.this.domainname = null;
                        HierarchyActivity.this.customername = null;
                        HierarchyActivity.this.customersigla = null;
                    }

                    final Descendant descendantItem = hierarchyString.getDescendant();
                    if (descendantItem != null) {
                        // A top-level option starts a new path, so nothing picked along the
                        // previous one is kept. Deeper levels only overwrite, so a node without a
                        // domain or sigla keeps the values picked at a higher level along the same
                        // path.
                        HierarchyActivity.this.servername = null;
                        HierarchyActivity.this.domainname = null;
                        HierarchyActivity.this.customername = null;
                        HierarchyActivity.this.customersigla = null;
                        if (descendantItem.getDomain() != null && !descendantItem.getDomain().isEmpty()) {
                            HierarchyActivity.this.servername = descendantItem.getName();
                            HierarchyActivity.this.domainname = descendantItem.getDomain();
                        }

                        if (descendantItem.getSigla() != null && !descendantItem.getSigla().toString().isEmpty()) {
                            HierarchyActivity.this.customersigla = descendantItem.getSigla().toString();
                            HierarchyActivity.this.customername = descendantItem.getName();
                        }

                        // Finds where the picked node's children go. The first spinner whose
                        // stored label equals the node's descendants label is refilled in place by
                        // UpdateNextLevel. If none matches, the check at the last index decides: a
                        // node with children gets a new level appended, and a leaf drops every
                        // level below this one. For example, picking a region whose descendants
                        // label is "City" appends a "City" spinner; picking another region with
                        // "City" later refills that same spinner.
                        if (!HierarchyActivity.this.spinnerHierarchyList.isEmpty()) {
                            for (int i = 0; i < HierarchyActivity.this.spinnerHierarchyList.size(); i++) {
                                final HierarchySpinner levelSpinner = HierarchyActivity.this.spinnerHierarchyList.get(i);

                                if (descendantItem.getDescendantsLabel() != null
                                        && descendantItem.getDescendantsLabel().equals(levelSpinner.getLabel())) {
                                    HierarchyActivity.this.UpdateNextLevel(
                                            levelSpinner,
                                            descendantItem.getDescendants());
                                    break;
                                } else if (i == HierarchyActivity.this.spinnerHierarchyList.size() - 1) {
                                    if (descendantItem.getDescendants() != null
                                            && !descendantItem.getDescendants().isEmpty()) {
                                        HierarchyActivity.this.buildNextLevel(descendantItem.getDescendants());
                                    } else {
                                        // A leaf ends the path here, so any levels left over from
                                        // an earlier, deeper pick are taken away.
                                        HierarchyActivity.this.removeNextLevel(descendantSpinner);
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    // auto select
                    HierarchyActivity.this.checkNumberOfHierarchySpinner();
                }

                @Override
                public void onNothingSelected(final AdapterView<?> parent) {
                }
            });

            // The label is added before the spinner so it appears above it, and the spinner joins
            // the list last, which keeps the top level at index 0.
            hierarchySection.addView(descendantsLabelTextView);
            hierarchySection.addView(descendantSpinner);

            this.spinnerHierarchyList.add(descendantSpinner);
        }
    }

    /**
     * Appends one level below the current last one for the given children, using the same option
     * layout, placeholder and tag as the top level. It does nothing for a null or empty list, so
     * no spinner without options is created.
     */
    private void buildNextLevel(final List<Descendant> descendantList) {
        final LinearLayout hierarchySection = findViewById(R.id.hierarchy_section);

        if (descendantList != null && !descendantList.isEmpty()) {
            final ArrayList<HierarchyString> optionsList = new ArrayList<HierarchyString>();
            optionsList.add(new HierarchyString("Selecione uma opção", null));

            String descendantsLabel = "";
            for (final Descendant descedant : descendantList) {
                final String hierarchyDescendantName = descedant.getName();
                optionsList.add(new HierarchyString(hierarchyDescendantName, descedant));

                descendantsLabel = descedant.getLabel();
            }

            final TextView descendantsLabelTextView = new TextView(this.getApplicationContext());
            descendantsLabelTextView.setTextSize(16);
            descendantsLabelTextView.setTextColor(Color.WHITE);
            descendantsLabelTextView.setText(descendantsLabel);

            final HierarchySpinner descedantsSpinner = new HierarchySpinner(this.getApplicationContext());
            descedantsSpinner.setBackgroundColor(Color.WHITE);
            descedantsSpinner.setLabel(descendantsLabel);
            descedantsSpinner.setDescendantList(descendantList);
            descedantsSpinner.setTag(descendantsLabelTextView);
            this.setSpinnerStyle(descedantsSpinner);

            final HierarchyAdapter hierarchyAdapter = new HierarchyAdapter(
                    this.getApplicationContext(),
                    optionsList);
            hierarchyAdapter.setDropDownViewResource(R.layout.hierarchy_spinner_dropdown_item);
            descedantsSpinner.setAdapter(hierarchyAdapter);
            // Same flow as the top-level listener, except that neither the placeholder nor a new
            // pick clears the fields: choosing the placeholder here only removes the levels below,
            // and the values picked so far stay set.
            descedantsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                    final TextView textView = (TextView) view;
                    textView.setTextColor(Color.BLACK);

                    final HierarchyString hierarchyString = optionsList.get(position);

                    if (textView.getText().toString().equals("Selecione uma opção")) {
                        HierarchyActivity.this.removeNextLevel(descedantsSpinner);
                    }

                    final Descendant descendantItem = hierarchyString.getDescendant();
                    if (descendantItem != null) {
                        if (descendantItem.getDomain() != null && !descendantItem.getDomain().isEmpty()) {
                            HierarchyActivity.this.servername = descendantItem.getName();
                            HierarchyActivity.this.domainname = descendantItem.getDomain();
                        }

                        if (descendantItem.getSigla() != null && !descendantItem.getSigla().toString().isEmpty()) {
                            HierarchyActivity.this.customersigla = descendantItem.getSigla().toString();
                            HierarchyActivity.this.customername = descendantItem.getName();
                        }

                        // The label search always starts at index 0, so the spinner it finds can
                        // lie anywhere in the list, not only directly below this one.
                        if (!HierarchyActivity.this.spinnerHierarchyList.isEmpty()) {
                            for (int i = 0; i < HierarchyActivity.this.spinnerHierarchyList.size(); i++) {
                                final HierarchySpinner levelSpinner = HierarchyActivity.this.spinnerHierarchyList.get(i);

                                if (descendantItem.getDescendantsLabel() != null
                                        && descendantItem.getDescendantsLabel().equals(levelSpinner.getLabel())) {
                                    HierarchyActivity.this.UpdateNextLevel(
                                            levelSpinner,
                                            descendantItem.getDescendants());
                                    break;
                                } else if (i == HierarchyActivity.this.spinnerHierarchyList.size() - 1) {
                                    if (descendantItem.getDescendants() != null
                                            && !descendantItem.getDescendants().isEmpty()) {
                                        HierarchyActivity.this.buildNextLevel(descendantItem.getDescendants());
                                    } else {
                                        HierarchyActivity.this.removeNextLevel(descedantsSpinner);
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    // auto select
                    HierarchyActivity.this.checkNumberOfHierarchySpinner();
                }

                @Override
                public void onNothingSelected(final AdapterView<?> parent) {
                }
            });

            hierarchySection.addView(descendantsLabelTextView);
            hierarchySection.addView(descedantsSpinner);

            this.spinnerHierarchyList.add(descedantsSpinner);
        }
    }

    /**
     * Refills an existing spinner with a new node list instead of adding one, so it keeps its
     * place and its label view. It does nothing for a null or empty list, and then the spinner
     * keeps its previous options. Only the caption text changes; the spinner's stored label stays
     * the one it was created with, and later label lookups still compare against that value.
     */
    private void UpdateNextLevel(final HierarchySpinner descedantSpinner, final List<Descendant> descendantList) {
        if (descendantList != null && !descendantList.isEmpty()) {
            final ArrayList<HierarchyString> optionsList = new ArrayList<HierarchyString>();
            optionsList.add(new HierarchyString("Selecione uma opção", null));

            String descendantsLabel = "";
            for (final Descendant descedant : descendantList) {
                final String hierarchyDescendantName = descedant.getName();
                optionsList.add(new HierarchyString(hierarchyDescendantName, descedant));

                descendantsLabel = descedant.getLabel();
            }

            // The label view stored as the tag at creation is read back here; the next tag
            // assignment stores the same view again.
            final TextView descendantsLabelTextView = (TextView) descedantSpinner.getTag();
            descendantsLabelTextView.setText(descendantsLabel);

            descedantSpinner.setDescendantList(descendantList);
            descedantSpinner.setTag(descendantsLabelTextView);

            final HierarchyAdapter hierarchyAdapter = new HierarchyAdapter(
                    this.getApplicationContext(),
                    optionsList);
            hierarchyAdapter.setDropDownViewResource(R.layout.hierarchy_spinner_dropdown_item);
            // The new adapter replaces the previous options, with the placeholder again at
            // position 0.
            descedantSpinner.setAdapter(hierarchyAdapter);
            // The new listener replaces the old one, so positions now map to the new optionsList;
            // its logic is the same as in buildNextLevel.
            descedantSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                    final TextView textView = (TextView) view;
                    textView.setTextColor(Color.BLACK);

                    final HierarchyString hierarchyString = optionsList.get(position);

                    if (textView.getText().toString().equals("Selecione uma opção")) {
                        HierarchyActivity.this.removeNextLevel(descedantSpinner);
                    }

                    final Descendant descendantItem = hierarchyString.getDescendant();
                    if (descendantItem != null) {
                        if (descendantItem.getDomain() != null && !descendantItem.getDomain().isEmpty()) {
                            HierarchyActivity.this.servername = descendantItem.getName();
                            HierarchyActivity.this.domainname = descendantItem.getDomain();
                        }

                        if (descendantItem.getSigla() != null && !descendantItem.getSigla().toString().isEmpty()) {
                            HierarchyActivity.this.customersigla = descendantItem.getSigla().toString();
                            HierarchyActivity.this.customername = descendantItem.getName();
                        }

                        if (!HierarchyActivity.this.spinnerHierarchyList.isEmpty()) {
                            for (int i = 0; i < HierarchyActivity.this.spinnerHierarchyList.size(); i++) {
                                final HierarchySpinner levelSpinner = HierarchyActivity.this.spinnerHierarchyList.get(i);

                                if (descendantItem.getDescendantsLabel() != null
                                        && descendantItem.getDescendantsLabel().equals(levelSpinner.getLabel())) {
                                    HierarchyActivity.this.UpdateNextLevel(
                                            levelSpinner,
                                            descendantItem.getDescendants());
                                    break;
                                } else if (i == HierarchyActivity.this.spinnerHierarchyList.size() - 1) {
                                    if (descendantItem.getDescendants() != null
                                            && !descendantItem.getDescendants().isEmpty()) {
                                        HierarchyActivity.this.buildNextLevel(descendantItem.getDescendants());
                                    } else {
                                        HierarchyActivity.this.removeNextLevel(descedantSpinner);
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    // auto select
                    HierarchyActivity.this.checkNumberOfHierarchySpinner();
                }

                @Override
                public void onNothingSelected(final AdapterView<?> parent) {
                }
            });
        }
    }

    /**
     * Click entry point that runs the same validation and submit as the automatic single-leaf
     * pick.
     */
    public void goToConfiguration(final View v) {
        checkHierarchy();
    }

    /**
     * Checks the four fields in order and stops at the first one that is null or only whitespace,
     * showing a toast: a missing server name or domain gives invalid_server, and a missing
     * customer name or sigla gives invalid_customer. Only when all four are filled is the choice
     * saved or returned and the activity finished.
     */
    private void checkHierarchy() {
        if (this.servername == null || this.servername.trim().isEmpty()) {
            CustomToastUtils.getInstance().makeToast(App.getAppContext(), getString(R.string.invalid_server), Toast.LENGTH_SHORT);
        } else if (this.domainname == null || this.domainname.trim().isEmpty()) {
            CustomToastUtils.getInstance().makeToast(App.getAppContext(), getString(R.string.invalid_server), Toast.LENGTH_SHORT);
        } else if (this.customername == null || this.customername.trim().isEmpty()) {
            CustomToastUtils.getInstance().makeToast(App.getAppContext(), getString(R.string.invalid_customer), Toast.LENGTH_SHORT);
        } else if (this.customersigla == null || this.customersigla.trim().isEmpty()) {
            CustomToastUtils.getInstance().makeToast(App.getAppContext(), getString(R.string.invalid_customer), Toast.LENGTH_SHORT);
        } else {
            // First setup: the choice is written to the default SharedPreferences and
            // StartupActivity is opened.
            if (!this.configExists) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("key_customer", this.customersigla);
                editor.putString("key_server", this.servername);
                editor.putString("key_domain", this.domainname);
                editor.putString("key_customername", this.customername);
                // key_email receives a freshly generated random UUID string on each save, not
                // anything the user entered.
                editor.putString("key_email", UUID.randomUUID().toString());
                editor.putString("key_assentimento", "s");
                // apply commits to the in-memory preferences at once and writes to disk in the
                // background, so StartupActivity can already read the new values.
                editor.apply();

                Intent intent = new Intent(this, StartupActivity.class);
                startActivity(intent);
            } else {
                // The four values go back as extras with RESULT_OK to the activity that started
                // this one.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("servername", this.servername);
                returnIntent.putExtra("domainname", this.domainname);
                returnIntent.putExtra("customername", this.customername);
                returnIntent.putExtra("customersigla", this.customersigla);
                setResult(Activity.RESULT_OK, returnIntent);
            }

            // Reached on both branches, and only after all four fields have passed validation.
            this.finish();
        }
    }
}
