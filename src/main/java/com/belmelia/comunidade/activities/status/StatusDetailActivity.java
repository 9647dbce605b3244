/*
 * Loads one request's history from the server, lists it, and lets the user add a comment. onCreate
 * starts the detail query; its reply is parsed into StatusEntry rows and replaces the list on the
 * UI thread. sendComment keeps the text in comment and disables the button until the save reply
 * arrives. That reply re-enables the button and, on success, adds the text as a user row. The
 * entries list is shared with the adapter, so it is changed only on the UI thread and always
 * followed by a notify or addItem.
 */
package com.belmelia.comunidade.activities.status;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belmelia.comunidade.R;
import com.belmelia.comunidade.connect.DataComm;
import com.belmelia.comunidade.connect.ProcessXml;
import com.belmelia.comunidade.listadapters.StatusHistoryAdapter;
import com.belmelia.comunidade.listeners.ICommFeedback;
import com.belmelia.comunidade.objects.StatusEntry;
import com.belmelia.comunidade.utils.LoadingPanelUtil;
import com.belmelia.comunidade.utils.PreferencesUtil;
import com.belmelia.comunidade.utils.Utils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * History of one request ("rid" extra; "moduleid" is sent with the query), newest first, and a
 * comment box whose saved comment is added on top of the history.
 */
public class StatusDetailActivity extends AppCompatActivity implements ICommFeedback {

    // The server marks its entries "server" and the user's "client"; the history adapter draws
    // type "S" or user type "G" (the council's staff) as a server row, anything else as the user's.
    private static final String TYPE_SERVER = "S";
    private static final String TYPE_CLIENT = "C";
    private static final String USERTYPE_SERVER = "G";
    private static final String USERTYPE_CLIENT = "U";

    /**
     * The request id is used for the title, the history query and each comment save.
     */
    private String rid;
    private final List<StatusEntry> entries = new ArrayList<>();
    private StatusHistoryAdapter adapter;
    /**
     * The saved text is kept here because the save reply carries only the creation date, not the
     * comment itself.
     */
    private String comment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_detail);
        Utils.setPageImages(this);

        rid = getIntent().getStringExtra("rid");
        String moduleid = getIntent().getStringExtra("moduleid");
        ((TextView) findViewById(R.id.txtTitle)).setText(getString(R.string.status_detail_title, rid));

        // The adapter holds this same list, so clearing and refilling entries changes what it
        // shows.
        adapter = new StatusHistoryAdapter(entries);
        RecyclerView history = findViewById(R.id.history_recycler_view);
        history.setLayoutManager(new LinearLayoutManager(this));
        history.setAdapter(adapter);

        findViewById(R.id.btnSendComment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });

        // Nothing is listed until this reply arrives; it is handled in CommCall under
        // "getrequestdetail".
        DataComm.getRequestDetail(this, PreferencesUtil.getCustomer(this), rid, moduleid);
    }

    private void sendComment() {
        // The text is trimmed, so a comment of only spaces is rejected before any call is made.
        String text = ((EditText) findViewById(R.id.edtComment)).getText().toString().trim();
        if (text.isEmpty()) {
            Toast.makeText(this, R.string.status_comment_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        comment = text;
        // The button stays disabled until the reply, so only one comment is in flight and comment
        // is not overwritten.
        findViewById(R.id.btnSendComment).setEnabled(false);
        DataComm.saveCommentRequest(this, PreferencesUtil.getCustomer(this), rid, comment);
    }

    @Override
    public void CommCall(String action, final boolean success, final Object data) {
        if (action.equals("getrequestdetail")) {
            if (!success) {
                // If the history cannot be loaded, the screen is closed rather than left empty.
                Utils.finishAndClose(this, getString(R.string.status_error_server), true);
                return;
            }
            final List<StatusEntry> list = new ArrayList<>();
            NodeList nodes = ProcessXml.getNodeList(ProcessXml.getDocumentFromXmlString((String) data), "/data/history/entry");
            for (int i = 0; i < nodes.getLength(); i++)
                list.add(entry(nodes.item(i)));
            runOnUiThread(new Runnable() {
                public void run() {
                    // The list is replaced rather than appended to, so loading it again never
                    // duplicates rows.
                    entries.clear();
                    entries.addAll(list);
                    adapter.notifyDataSetChanged();
                    LoadingPanelUtil.hidePanel(StatusDetailActivity.this);
                }
            });
        } else if (action.equals("savecommentrequest")) {
            runOnUiThread(new Runnable() {
                public void run() {
                    // The button is re-enabled whether or not the save succeeded, so the user can
                    // try again.
                    findViewById(R.id.btnSendComment).setEnabled(true);
                    if (!success) {
                        Toast.makeText(StatusDetailActivity.this, R.string.status_error_comment, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The reply is the comment's creation date.
                    adapter.addItem(new StatusEntry(TYPE_CLIENT, comment, (String) data, USERTYPE_CLIENT));
                    ((EditText) findViewById(R.id.edtComment)).setText("");
                    ((RecyclerView) findViewById(R.id.history_recycler_view)).scrollToPosition(0);
                }
            });
        }
    }

    private static StatusEntry entry(Node node) {
        // Any type other than "server", including a missing one (which get returns as ""), is
        // treated as the user's entry.
        boolean server = ProcessXml.get(node, "type").equals("server");
        StatusEntry entry = new StatusEntry(server ? TYPE_SERVER : TYPE_CLIENT, ProcessXml.get(node, "description"),
                ProcessXml.get(node, "datacreation"), server ? USERTYPE_SERVER : USERTYPE_CLIENT);
        // The state fields are copied as given; a missing element becomes "".
        entry.setAuxtext(ProcessXml.get(node, "auxtext"));
        entry.setStatetitle(ProcessXml.get(node, "statetitle"));
        entry.setStatecolor(ProcessXml.get(node, "statecolor"));
        return entry;
    }
}
