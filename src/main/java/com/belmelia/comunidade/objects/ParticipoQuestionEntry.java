/*
 * Represents one question row of a list built from XML, and draws that row. The constructor reads
 * the text fields from the node, decodes an optional icon and asks DBHelper whether the question
 * was already answered. It also marks the entry as new when its id matches the questionID passed
 * in. getView turns those two flags into the answered icon's visibility and the title colour, and
 * getViewType reports every instance as an item row.
 */
package com.belmelia.comunidade.objects;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmelia.comunidade.R;
import com.belmelia.comunidade.connect.ProcessXml;
import com.belmelia.comunidade.connect.XmlUtils;
import com.belmelia.comunidade.data.DBHelper;
import com.belmelia.comunidade.listeners.ParticipoQuestionsItem;

import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Node;

public class ParticipoQuestionEntry implements ParticipoQuestionsItem {
    private String id;
    private String title;
    private String description;
    private byte[] icon;
    private String area;
    private String sondagem;
    private String sondagemId;
    private boolean answered = false;
    private boolean newQuestion = false;
    private static final int TYPE_SEPARATOR = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * Leaves every field null and both flags false, so values must be filled in through the
     * setters.
     */
    public ParticipoQuestionEntry() {
    }

    public ParticipoQuestionEntry(Node node, String questionID) {
        setId(ProcessXml.get(node, "id"));
        setTitle(ProcessXml.get(node, "title"));
        setDescription(ProcessXml.get(node, "description"));
        setArea(ProcessXml.get(node, "area"));
        setSondagem(ProcessXml.get(node, "sondagem"));
        setSondagemId(ProcessXml.get(node, "sondagemid"));
        final String tmpStr = ProcessXml.get(node, "icon");
        // A blank or absent icon tag leaves icon null, so getIcon can return null.
        if ((tmpStr != null) && (tmpStr.trim().length() > 0)) {
            setIcon(XmlUtils.deserialize(tmpStr));
        }
        // Verificando questão respondida
        if (DBHelper.get().isQuestionAnswered(sondagemId, id, new Date(Calendar.getInstance().getTimeInMillis() + 1000000))) {
            setAnswered(true);
        }
        // New question
        if (questionID != null) {
            setNewQuestion(questionID.equals(getId()));
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public byte[] getIcon() {
        return icon;
    }

    public void setIcon(byte[] icon) {
        this.icon = icon;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getSondagem() {
        return sondagem;
    }

    public void setSondagem(String sondagem) {
        this.sondagem = sondagem;
    }

    public String getSondagemId() {
        return sondagemId;
    }

    public void setSondagemId(String sondagemId) {
        this.sondagemId = sondagemId;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public boolean isNewQuestion() {
        return newQuestion;
    }

    public void setNewQuestion(boolean newQuestion) {
        this.newQuestion = newQuestion;
    }

    @Override
    public View getView(LayoutInflater inflater, View view, ViewGroup parent) {
        View localView = view;
        // A recycled row view is reused as it is; a new row is inflated only when the given view
        // is null.
        if (localView == null) {
            localView = inflater.inflate(R.layout.participo_questions_entry, parent, false);
        }
        TextView textView = localView.findViewById(R.id.txtTitle);
        textView.setText(getTitle());
        // Visibility and colour are set either way, so a recycled view keeps no earlier row's
        // state. #212121 is the title colour of the layout.
        if (isAnswered())
            localView.findViewById(R.id.answered_icon).setVisibility(View.VISIBLE);
        else
            localView.findViewById(R.id.answered_icon).setVisibility(View.GONE);
        if (isNewQuestion())
            textView.setTextColor(Color.GREEN);
        else
            textView.setTextColor(Color.parseColor("#212121"));
        return localView;
    }

    @Override
    public int getViewType() {
        // Every entry reports TYPE_ITEM, whatever its data.
        return TYPE_ITEM;
    }
}
