/*
 * Builds a request form at run time from the ProcessData in the "processdata" extra, with one
 * label and one input per field, in field order. The inputs map pairs each field with its view, so
 * onSendClick can read every view back into its field. Image answers arrive later in
 * onActivityResult, and imageField records which field's button started the picker. Location
 * updates run from onCreate until onDestroy, and a result from the map replaces the device
 * position. Sending checks the mandatory fields, stores a Request, starts DataService and closes
 * the screen.
 */
package com.belmelia.comunidade.activities.process;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belmelia.comunidade.BuildConfig;
import com.belmelia.comunidade.R;
import com.belmelia.comunidade.data.Request;
import com.belmelia.comunidade.service.DataService;
import com.belmelia.comunidade.services.ProcessData;
import com.belmelia.comunidade.services.ProcessDataFields;
import com.belmelia.comunidade.services.ServiceData;
import com.belmelia.comunidade.utils.ColorUtils;
import com.belmelia.comunidade.utils.LocationUtils;
import com.belmelia.comunidade.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The form of one request type: one input per field, by the field's type. Sending saves the
 * answers as a local Request, which DataService sends to the server. The request's location is
 * the device's position, or the point picked on ProcessMapActivity.
 */
public class ProcessActivity extends Activity implements LocationListener {

    private ProcessData processData;
    private ServiceData father;
    /**
     * The LinkedHashMap keeps the form order, so the mandatory check reports the first empty field
     * as it appears on screen.
     */
    private final Map<ProcessDataFields, View> inputs = new LinkedHashMap<>();
    /**
     * This is set by the gallery or camera button just before the picker starts; onActivityResult
     * writes the stored image path into this field.
     */
    private ProcessDataFields imageField;
    /**
     * This stays null until the first fix or the first map result; if it is still null when
     * sending, the request gets no coordinates.
     */
    private Location location;
    /**
     * Once the map returns true, device fixes stop overwriting the location. The flag is also sent
     * to the map and comes back from it.
     */
    private boolean isLocationFromMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process);

        Utils.setPageImages(this);

        // Both extras must be in the launching intent: the title and the fields below read them
        // directly.
        processData = (ProcessData) getIntent().getSerializableExtra("processdata");
        father = (ServiceData) getIntent().getSerializableExtra("servicedata");

        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(processData.getTitle());
        ColorUtils.setTitleColor(txtTitle, father, "pedidos");

        LinearLayout container = findViewById(R.id.fields);
        for (ProcessDataFields field : processData.getFields()) {
            TextView label = new TextView(this);
            // A mandatory field's label gets a trailing " *", so "Address" is shown as "Address
            // *".
            label.setText(field.isMandatory() ? field.getTitle() + " *" : field.getTitle());
            container.addView(label);
            View input = createInput(field);
            // The view is tagged with the field's own tag, which is separate from the option keys
            // that choice buttons carry as their tags.
            input.setTag(field.getTag());
            container.addView(input);
            inputs.put(field, input);
        }

        // This activity is the listener, so fixes arrive in onLocationChanged; onDestroy stops the
        // updates with the same pair.
        LocationUtils.startLocationUpdates(this, this);
    }

    @Override
    protected void onDestroy() {
        LocationUtils.stopLocationUpdates(this, this);
        super.onDestroy();
    }

    /**
     * The input of a field's type, showing the field's current value. Programmable and visual
     * fields take no answer: they only show their value, which is sent as it came.
     */
    private View createInput(final ProcessDataFields field) {
        // Text inputs show only the first value. Choice inputs check every option whose key is
        // among the values: for example, values ["b"] with options a and b checks only b.
        String value = field.getValues().isEmpty() ? "" : field.getValues().get(0);
        switch (field.getType()) {
            case BuildConfig.PROCESS_TYPE_DATE_TEXT:
                return editText(value, InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
            case BuildConfig.PROCESS_TYPE_TIME_TEXT:
                return editText(value, InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
            case BuildConfig.PROCESS_TYPE_NUMERIC_TEXT:
                return editText(value, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            case BuildConfig.PROCESS_TYPE_SIMPLE_TEXT:
                return editText(value, InputType.TYPE_CLASS_TEXT);
            case BuildConfig.PROCESS_TYPE_BLOCK_TEXT: {
                EditText text = editText(value, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                text.setMinLines(3);
                return text;
            }
            case BuildConfig.PROCESS_TYPE_SINGLE_CHOICE: {
                RadioGroup group = new RadioGroup(this);
                // Each button's text is the option's label and its tag is the option's key;
                // onSendClick stores the key, not the label.
                for (Map.Entry<String, String> option : field.getOptions().entrySet()) {
                    RadioButton button = new RadioButton(this);
                    button.setText(option.getValue());
                    button.setTag(option.getKey());
                    group.addView(button);
                    button.setChecked(field.getValues().contains(option.getKey()));
                }
                return group;
            }
            case BuildConfig.PROCESS_TYPE_MULTIPLE_CHOICE: {
                LinearLayout list = new LinearLayout(this);
                list.setOrientation(LinearLayout.VERTICAL);
                for (Map.Entry<String, String> option : field.getOptions().entrySet()) {
                    CheckBox box = new CheckBox(this);
                    box.setText(option.getValue());
                    box.setTag(option.getKey());
                    box.setChecked(field.getValues().contains(option.getKey()));
                    list.addView(box);
                }
                return list;
            }
            case BuildConfig.PROCESS_TYPE_IMAGE: {
                LinearLayout row = new LinearLayout(this);
                Button gallery = new Button(this);
                gallery.setText(R.string.process_gallery);
                gallery.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The result comes back asynchronously, so the field is remembered here
                        // for onActivityResult.
                        imageField = field;
                        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), BuildConfig.PICK_GALLERY_PHOTO_CODE);
                    }
                });
                Button camera = new Button(this);
                camera.setText(R.string.process_camera);
                camera.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        imageField = field;
                        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), BuildConfig.TAKE_CAMERA_PHOTO_CODE);
                    }
                });
                ImageView preview = new ImageView(this);
                // The first value is read as a file path; for an empty or missing path decodeFile
                // returns null, and the preview stays blank.
                preview.setImageBitmap(BitmapFactory.decodeFile(value));
                row.addView(gallery);
                row.addView(camera);
                // This converts 96 dp to pixels: at a density of 2.0 the preview is 192 by 192 px.
                int size = (int) (96 * getResources().getDisplayMetrics().density);
                row.addView(preview, new LinearLayout.LayoutParams(size, size));
                return row;
            }
            // All remaining field types show their value as a read-only TextView. onSendClick
            // matches no branch for these, so the field keeps its value.
            default: {
                TextView text = new TextView(this);
                text.setText(value);
                return text;
            }
        }
    }

    private EditText editText(String value, int inputType) {
        EditText text = new EditText(this);
        text.setInputType(inputType);
        text.setText(value);
        return text;
    }

    /**
     * Opens the map on the current location; the point picked there becomes the request's
     * location.
     */
    public void onMapClick(View view) {
        Intent intent = new Intent(this, ProcessMapActivity.class);
        // The current fix, which may be null, and whether it came from the map are passed along,
        // so the map opens where the form stands.
        intent.putExtra(BuildConfig.BUNDLE_MAP_CURRENT_LOCATION, location);
        intent.putExtra(BuildConfig.BUNDLE_MAP_LOCATION_CHANGED, isLocationFromMap);
        startActivityForResult(intent, BuildConfig.PICK_FROM_MAP_CODE);
    }

    /**
     * Reads the answers into the fields; a mandatory field left empty stops the sending. The
     * request is stored locally and DataService sends it.
     */
    public void onSendClick(View view) {
        // Each field is read back from its view and checked in the same pass.
        for (Map.Entry<ProcessDataFields, View> entry : inputs.entrySet()) {
            ProcessDataFields field = entry.getKey();
            View input = entry.getValue();
            if (input instanceof EditText) {
                // Text is trimmed, so an answer of only spaces counts as empty for the mandatory
                // check.
                field.setValue(((EditText) input).getText().toString().trim());
            } else if (input instanceof RadioGroup) {
                // The group's checked id is looked up inside the group to find the button, whose
                // tag is the option key. With nothing checked the lookup gives null, and the field
                // is left with no value.
                View checked = input.findViewById(((RadioGroup) input).getCheckedRadioButtonId());
                field.getValues().clear();
                if (checked != null)
                    field.getValues().add((String) checked.getTag());
            } else if (field.getType().equals(BuildConfig.PROCESS_TYPE_MULTIPLE_CHOICE)) {
                ViewGroup list = (ViewGroup) input;
                field.getValues().clear();
                for (int i = 0; i < list.getChildCount(); i++)
                    if (((CheckBox) list.getChildAt(i)).isChecked())
                        field.getValues().add((String) list.getChildAt(i).getTag());
            }
            // Both an empty list and a first value of "" fail. Fields read before the failing one
            // are already updated, but nothing is saved.
            if (field.isMandatory() && (field.getValues().isEmpty() || field.getValues().get(0).isEmpty())) {
                Toast.makeText(this, getString(R.string.process_mandatory, field.getTitle()), Toast.LENGTH_LONG).show();
                return;
            }
        }

        // The request is built only when every field has passed the check.
        Request request = new Request();
        request.setType(processData.getId());
        request.setTypeName(processData.getTitle());
        request.setTitle(processData.getTitle());
        request.setServiceId(father.getId());
        if (location != null) {
            request.setLatitude(location.getLatitude());
            request.setLongitude(location.getLongitude());
        }
        // The fields now hold the answers read above, so the request carries them.
        request.setFieldData(processData.getFields());
        request.save(true);
        // Starting DataService makes it send the request just stored.
        startService(new Intent(this, DataService.class));

        Toast.makeText(this, R.string.process_saved, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a result without data changes nothing.
        if (resultCode != RESULT_OK || data == null)
            return;
        if (requestCode == BuildConfig.PICK_FROM_MAP_CODE) {
            // The flag comes back from the map and decides whether later device fixes may move the
            // location again.
            isLocationFromMap = data.getBooleanExtra(BuildConfig.BUNDLE_MAP_LOCATION_CHANGED, false);
            setLocation(data.getParcelableExtra(BuildConfig.BUNDLE_MAP_CURRENT_LOCATION));
        } else if (requestCode == BuildConfig.PICK_GALLERY_PHOTO_CODE || requestCode == BuildConfig.TAKE_CAMERA_PHOTO_CODE) {
            // The image is copied to the images folder: the request keeps its path
            File file = new File(new File(getFilesDir(), "images"), "pedido_" + System.currentTimeMillis() + ".jpg");
            // The images folder is created on first use; mkdirs does nothing if it already exists.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                // The camera intent gets no output URI, so it returns a thumbnail Bitmap in the
                // "data" extra, which is saved as JPEG at quality 90. The gallery returns a
                // content URI, which is copied in 8 KB chunks.
                if (requestCode == BuildConfig.TAKE_CAMERA_PHOTO_CODE) {
                    ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
                } else {
                    try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1)
                            out.write(buffer, 0, read);
                    }
                }
            } catch (Exception e) {
                // On failure the field keeps its previous value and preview.
                e.printStackTrace();
                Toast.makeText(this, R.string.error_found_call_entity, Toast.LENGTH_LONG).show();
                return;
            }
            // The path becomes the field's value; onSendClick does not change it for an image row,
            // so this path is sent.
            imageField.setValue(file.getPath());
            // Child 2 of the row is the preview, because createInput adds the gallery button, the
            // camera button and the preview in that order.
            ViewGroup row = (ViewGroup) inputs.get(imageField);
            ((ImageView) row.getChildAt(2)).setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        }
    }

    private void setLocation(Location newLocation) {
        location = newLocation;
        TextView txtLocation = findViewById(R.id.txtLocation);
        // Locale.US keeps a dot as the decimal separator; for example, 41.5 and -8.25 are shown as
        // "41.500000, -8.250000".
        txtLocation.setText(String.format(Locale.US, "%.6f, %.6f", location.getLatitude(), location.getLongitude()));
    }

    /**
     * The device's position is the request's location until a point is picked on the map. Every
     * fix is also broadcast, so the map, while open, moves its marker with it.
     */
    @Override
    public void onLocationChanged(Location newLocation) {
        // Device fixes update the form only while no point has been picked on the map.
        if (!isLocationFromMap)
            setLocation(newLocation);
        // setPackage limits the broadcast to this app's own receivers.
        sendBroadcast(new Intent(BuildConfig.ACTION_LOCATION_CHANGED).setPackage(getPackageName())
                .putExtra(BuildConfig.BUNDLE_MAP_CURRENT_LOCATION, newLocation));
    }

    /**
     * LocationListener requires these provider callbacks; the form does not react to them.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
