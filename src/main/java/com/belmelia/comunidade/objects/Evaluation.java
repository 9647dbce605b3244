/*
 * Holds one evaluation read from an XML node: identifiers, texts, display colours and behaviour
 * flags. The constructor pulls each child value by tag name with ProcessXml.get and stores it
 * directly, so any tag renamed in the XML must be renamed here too. Colours stay as the strings
 * received and are not parsed into colour ints here. Being Serializable, an instance can be put
 * whole into an Intent or Bundle, which needs every field to stay serializable.
 */
package com.belmelia.comunidade.objects;

import com.belmelia.comunidade.connect.ProcessXml;

import java.io.Serializable;

import org.w3c.dom.Node;

public class Evaluation implements Serializable {
    private String areaId;
    private String id;
    private String title;
    private String description;
    /**
     * Colour fields keep the raw text from the XML; nothing in this class checks or converts them.
     */
    private String titleColor;
    private String labelColor;
    private String iconsColor;
    private String alreadyAnsweredColor;
    private String evaluationBlockColor;
    private String selectedOptionColor;
    private String correctOptionColor;
    private String wrongOptionColor;
    /**
     * When built from XML this is either null or a non-empty id, never an empty string.
     */
    private String nextEvaluationQuestionId;
    /**
     * Each boolean flag is true only for the exact text S, so any other value, including a
     * lowercase s or an absent tag, reads as false.
     */
    private boolean repeatable;
    private boolean preSelection;
    private boolean immediateFeedback;
    private boolean allowContinue;
    private boolean available;

    /**
     * Each string field takes ProcessXml.get's result as it is, so what a missing tag yields
     * depends on that method; only the next-question id is normalised. The fields are set
     * independently, so the order of these calls does not matter.
     */
    public Evaluation(Node node) {
        setAreaId(ProcessXml.get(node, "areaid"));
        setId(ProcessXml.get(node, "id"));
        setTitle(ProcessXml.get(node, "title"));
        setDescription(ProcessXml.get(node, "description"));
        setTitleColor(ProcessXml.get(node, "titlecolor"));
        setLabelColor(ProcessXml.get(node, "labelcolor"));
        setIconsColor(ProcessXml.get(node, "iconscolor"));
        // Calling equals on the literal "S" gives false instead of throwing when ProcessXml.get
        // returns null.
        setRepeatable("S".equals(ProcessXml.get(node, "repeatable")));
        setAlreadyAnsweredColor(ProcessXml.get(node, "alreadyansweredcolor"));
        setPreSelection("S".equals(ProcessXml.get(node, "preselection")));
        setEvaluationBlockColor(ProcessXml.get(node, "evaluationblockcolor"));
        setSelectedOptionColor(ProcessXml.get(node, "selectedoptioncolor"));
        setImmediateFeedback("S".equals(ProcessXml.get(node, "immediatefeedback")));
        setCorrectOptionColor(ProcessXml.get(node, "correctoptioncolor"));
        setWrongOptionColor(ProcessXml.get(node, "wrongoptioncolor"));
        setAllowContinue("S".equals(ProcessXml.get(node, "allowcontinue")));
        setAvailable("S".equals(ProcessXml.get(node, "available")));
        // Example: an empty tag and an absent tag (null) both end up as null, so callers only need
        // a null check to know there is no next question.
        final String tmpNextQuestion = ProcessXml.get(node, "nextevaluationquestionid");
        setNextEvaluationQuestionId(tmpNextQuestion == null || tmpNextQuestion.isEmpty() ? null : tmpNextQuestion);
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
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

    public String getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(String titleColor) {
        this.titleColor = titleColor;
    }

    public String getLabelColor() {
        return labelColor;
    }

    public void setLabelColor(String labelColor) {
        this.labelColor = labelColor;
    }

    public String getIconsColor() {
        return iconsColor;
    }

    public void setIconsColor(String iconsColor) {
        this.iconsColor = iconsColor;
    }

    public String getAlreadyAnsweredColor() {
        return alreadyAnsweredColor;
    }

    public void setAlreadyAnsweredColor(String alreadyAnsweredColor) {
        this.alreadyAnsweredColor = alreadyAnsweredColor;
    }

    public String getEvaluationBlockColor() {
        return evaluationBlockColor;
    }

    public void setEvaluationBlockColor(String evaluationBlockColor) {
        this.evaluationBlockColor = evaluationBlockColor;
    }

    public String getSelectedOptionColor() {
        return selectedOptionColor;
    }

    public void setSelectedOptionColor(String selectedOptionColor) {
        this.selectedOptionColor = selectedOptionColor;
    }

    public String getCorrectOptionColor() {
        return correctOptionColor;
    }

    public void setCorrectOptionColor(String correctOptionColor) {
        this.correctOptionColor = correctOptionColor;
    }

    public String getWrongOptionColor() {
        return wrongOptionColor;
    }

    public void setWrongOptionColor(String wrongOptionColor) {
        this.wrongOptionColor = wrongOptionColor;
    }

    public String getNextEvaluationQuestionId() {
        return nextEvaluationQuestionId;
    }

    /**
     * Unlike the constructor, this setter stores an empty string as it is.
     */
    public void setNextEvaluationQuestionId(String nextEvaluationQuestionId) {
        this.nextEvaluationQuestionId = nextEvaluationQuestionId;
    }

    public boolean isRepeatable() {
        return repeatable;
    }

    public void setRepeatable(boolean repeatable) {
        this.repeatable = repeatable;
    }

    public boolean isPreSelection() {
        return preSelection;
    }

    public void setPreSelection(boolean preSelection) {
        this.preSelection = preSelection;
    }

    public boolean isImmediateFeedback() {
        return immediateFeedback;
    }

    public void setImmediateFeedback(boolean immediateFeedback) {
        this.immediateFeedback = immediateFeedback;
    }

    public boolean isAllowContinue() {
        return allowContinue;
    }

    public void setAllowContinue(boolean allowContinue) {
        this.allowContinue = allowContinue;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }
}
