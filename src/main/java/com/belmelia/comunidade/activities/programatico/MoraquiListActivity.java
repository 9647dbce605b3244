/*
 * Shows the user's stored moraqui entries in a swipeable list, and each entry can open its QR code
 * in a dialog. On every start the activity does one of two things: with a network available it
 * asks the server for the entries' order and writes it to the database in CommCall, and without
 * one it goes straight to loading. Both paths end in prepareCaptureListTask, which reads the
 * entries off the UI thread and hands them to onTaskListener. That method builds a fresh adapter
 * and swipe helper each time, and a swipe leads through a confirmation dialog to local deletion
 * plus either a server call or a saved offline request.
 */
package com.belmelia.comunidade.activities.programatico;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.belmelia.comunidade.R;
import com.belmelia.comunidade.activities.NavigationDrawerActivityBase;
import com.belmelia.comunidade.connect.DataComm;
import com.belmelia.comunidade.connect.ProcessXml;
import com.belmelia.comunidade.data.DBHelper;
import com.belmelia.comunidade.data.Moraqui;
import com.belmelia.comunidade.listadapters.MoraquiRecyclerListAdapter;
import com.belmelia.comunidade.listeners.ICommFeedback;
import com.belmelia.comunidade.listeners.MoraquiListListener;
import com.belmelia.comunidade.services.ServiceData;
import com.belmelia.comunidade.utils.ColorUtils;
import com.belmelia.comunidade.utils.LoadingPanelUtil;
import com.belmelia.comunidade.utils.MoraquiUtils;
import com.belmelia.comunidade.utils.NetworkUtils;
import com.belmelia.comunidade.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MoraquiListActivity extends NavigationDrawerActivityBase implements MoraquiListListener, ICommFeedback {

    /**
     * Kept so that a second QR tap while a dialog is still showing does not open another one.
     */
    private AlertDialog displayQRDialog;
    /**
     * Held across starts because onStart reloads the list and onTaskListener must replace the
     * previous helper.
     */
    private ItemTouchHelper itemTouchHelper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_capture_list);

        Utils.setPageImages(this);
        // The caller must pass a ServiceData under "servicedata"; getExtras() is dereferenced
        // directly, so an intent without extras fails here.
        ServiceData oService = (ServiceData) getIntent().getExtras().getSerializable("servicedata");
        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(oService.getTitle());
        txtTitle.setTextColor(ColorUtils.getColor(oService.getColor(), Color.WHITE));
    }

    @Override
    protected void onStart() {

        super.onStart();
        // onStart runs on every return to the screen, so the list is reloaded each time. Online,
        // this method starts no load itself; CommCall starts one when it handles the
        // "getmoraquilistbyrequester" action.
        if (NetworkUtils.networkAvailable()) {
            syncServer();
        } else {
            new prepareCaptureListTask(this).execute();
        }
    }

    @Override
    public void CommCall(String action, boolean success, Object result) {

        // Other actions are ignored. Each returned node pairs an id with theorder, and only that
        // order is written to the row with the matching guid; for example, theorder "3" gives that
        // entry order 3.
        if (action.equals("getmoraquilistbyrequester")) {
            if (success) {
                String xml = (String) result;

                Document doc = ProcessXml.getDocumentFromXmlString(xml);
                Node data = ProcessXml.getNode(doc, "/data/moraquilist");
                NodeList nodeList = ProcessXml.getNodeList(data, "moraqui");
                Node node;
                Moraqui moraqui;

                for (int i = 0; i < nodeList.getLength(); i++) {
                    node = nodeList.item(i);
                    moraqui = new Moraqui();
                    moraqui.setGuid(ProcessXml.get(node, "id"));
                    // A theorder that is not a decimal long makes Long.parseLong throw
                    // NumberFormatException, which is not caught here.
                    moraqui.setOrder(Long.parseLong(ProcessXml.get(node, "theorder")));
                    DBHelper.get().updateMoraquiOrder(moraqui);
                }
            }

            // Runs on success and on failure alike, so the list still shows with the local order
            // when the request fails.
            new prepareCaptureListTask(this).execute();
        }
    }

    @Override
    public void onTaskListener(List<Moraqui> moraquis) {

        LoadingPanelUtil.hidePanel(this);

        final MoraquiRecyclerListAdapter adapter = new MoraquiRecyclerListAdapter(moraquis);
        adapter.setOnMoraquiClickListener(new MoraquiRecyclerListAdapter.OnMoraquiClickListener() {
            @Override
            public void onOpenQRCode(String label, String qrcode) {

                // No dialog opens for a null code or for the "OUT_OF_BOUNDS" marker. A tap while a
                // dialog is still showing is dropped instead of stacking a second dialog.
                if(qrcode == null) {
                    return;
                }
                if(qrcode.equals("OUT_OF_BOUNDS")) {
                    return;
                }
                if(displayQRDialog != null && displayQRDialog.isShowing()) {
                    return;
                }

                // The dialog shows the label, the raw code text and a QR bitmap that the adapter
                // generates with size argument 500.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MoraquiListActivity.this);
                dialogBuilder.setCancelable(true);
                View dialogView = getLayoutInflater().inflate(R.layout.alert_qrviewer, null);
                ((TextView)dialogView.findViewById(R.id.txtTitle)).setText(label);
                ((TextView)dialogView.findViewById(R.id.txtQRViewer)).setText(qrcode);
                ((ImageView)dialogView.findViewById(R.id.imgQRViewer)).setImageBitmap(adapter.generateQRCode(qrcode, 500));
                dialogBuilder.setView(dialogView);
                dialogBuilder.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                displayQRDialog = dialogBuilder.create();
                displayQRDialog.show();
            }
            @Override
            public void onOpenCapture() {

                // Hands the same ServiceData on to CaptureActivity and finishes this screen, so
                // going back from the capture does not return to this list.
                ServiceData oService = (ServiceData) getIntent().getExtras().getSerializable("servicedata");
                Intent oIntent = new Intent(MoraquiListActivity.this, CaptureActivity.class);
                oIntent.putExtra("servicedata", oService);
                startActivity(oIntent);
                finish();
            }
        });

        RecyclerView recyclerView = findViewById(R.id.moraqui_recycler_view);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.VISIBLE);

        // Drag flags of 0 and an onMove that returns false rule out reordering, while rows can be
        // swiped either way to start deletion.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The row stays swiped away until the dialog's answer either removes it or redraws
                // it.
                deleteMoraqui(adapter, viewHolder.getLayoutPosition());
            }
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Rows of ADD_TYPE report no swipe directions, so the delete confirmation never
                // runs for them.
                if(viewHolder.getItemViewType() == MoraquiRecyclerListAdapter.ADD_TYPE) {
                    return 0;
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }
        };
        // The helper of an earlier start is bound to the old adapter, so it is detached first.
        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(null);
        }
        itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    private void syncServer() {
        MoraquiUtils.getMoraquiList(this);
    }

    /**
     * Static, so it keeps no implicit reference to the activity; the listener passed in is still
     * held until onPostExecute.
     */
    private static class prepareCaptureListTask extends AsyncTask<Void, Void, List<Moraqui>> {

        private final MoraquiListListener moraquiListListener;

        prepareCaptureListTask(MoraquiListListener listener) {
            moraquiListListener = listener;
        }

        protected List<Moraqui> doInBackground(Void... voids) {

            List<Moraqui> moraquis = new ArrayList<>();
            // A null entry always sits at index 0 ahead of the stored entries, so the first stored
            // entry is at position 1; with nothing stored, the list holds just that null.
            moraquis.add(null);
            moraquis.addAll(DBHelper.get().getMoraquisToDisplay(true));
            return moraquis;
        }

        protected void onPostExecute(List<Moraqui> result) {
            // AsyncTask runs onPostExecute on the UI thread, so the listener may touch views.
            moraquiListListener.onTaskListener(result);
        }
    }

    private void deleteMoraqui(Moraqui moraqui) {
        // Online, removal goes straight to DataComm with a null first argument. Offline, the entry
        // is serialized with Gson and saved as a "removemoraqui" request whose transaction id is
        // the current time in milliseconds.
        if (NetworkUtils.networkAvailable()) {
            DataComm.removeMoraqui(null, moraqui);
        } else {
            long transactionID = System.currentTimeMillis();
            String data = new Gson().toJson(moraqui);
            DBHelper.get().saveWebservice("removemoraqui", data, transactionID);
        }
    }

    private void deleteMoraqui(final MoraquiRecyclerListAdapter adapter, final int position) {

        // The entry is looked up at swipe time and captured for both dialog handlers.
        final Moraqui moraqui = adapter.getItem(position);
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setMessage(getString(R.string.msg_delete_moraqui, moraqui.getLabel()));
        alertbox.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Yes removes the row, marks the local record deleted by id, then removes the
                // entry remotely or saves the request.
                adapter.removeItem(position);
                DBHelper.get().updateMoraquiDelete(moraqui.getId());
                deleteMoraqui(moraqui);
            }
        });
        alertbox.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // ItemTouchHelper leaves a swiped-away row blank, and notifyItemChanged rebinds it
                // so the entry reappears.
                adapter.notifyItemChanged(position);
                dialogInterface.dismiss();
            }
        });
        // Not cancelable, so every swipe ends in Yes or No and the row is never left blank.
        alertbox.setCancelable(false);
        alertbox.show();
    }
}
