package com.melromex.response;

/**
 * One cell of a screenshot detail: type (PROGRESS_BAR, TEXT or APP) decides which of label, title,
 * value, unit, progress (percent), its colour and the icon are shown.
 */
public class LabelData {

    private String type;
    private String label;
    private String title;
    private String value;
    private String unit;
    private int progress;
    private String progressColor;
    private String icon;

    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }

    public int getProgress() {
        return progress;
    }

    public String getProgressColor() {
        return progressColor;
    }

    public String getIcon() {
        return icon;
    }
}
