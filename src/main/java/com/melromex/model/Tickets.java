/*
 * Describes one ticket: identifiers, title, customer, priority and status colours, stage progress,
 * and lists of tracking entries, Timeline events and key-value info. The three lists start empty,
 * so their getters return a list rather than null.
 */
package com.melromex.model;

import java.util.ArrayList;
import java.util.List;

public class Tickets {
    public Tickets() {
    }

    /**
     * currentStage and totalStage are primitive ints, so a missing value reads as 0 rather than
     * null; integer division by a totalStage of 0 throws ArithmeticException.
     */
    public int getCurrentStage() {
        return currentStage;
    }

    private int currentStage;

    public List<OrderTracking> getTracking() {
        return tracking;
    }

    private List<OrderTracking> tracking = new ArrayList<>();

    public String getTypeId() {
        return typeId;
    }

    private String typeId;

    public String getStatusColor() {
        return statusColor;
    }

    private String statusColor;
    private String id;
    /**
     * updated is a boxed Long that may be null, while created is held as a String, so the two
     * can't be compared without conversion.
     */
    private Long updated;
    private String priorityColor;
    public String getPriorityColor() {
        return priorityColor;
    }


    public String getStageLabel() {
        return stageLabel;
    }

    public String getStage() {
        return stage;
    }

    private String stageLabel;
    private String stage;

    public String getPriority() {
        return priority;
    }

    private String priority;
    private String title;
    private String openStatus;
    /**
     * open defaults to false and is stored apart from the openStatus text; nothing here keeps the
     * two in agreement.
     */
    private boolean open;
    private String created;
    private String customer;
    private String iden;
    private String age;
    private String type;
    private String thumb;
    private List<Timeline> timeline = new ArrayList<>();

    public int getTotalStage() {
        return totalStage;
    }

    private int totalStage;
    private List<KeyValueModel> info = new ArrayList<>();

    public boolean isOpen() {
        return open;
    }

    public String getCreated() {
        return created;
    }

    public String getCustomer() {
        return customer;
    }

    public String getId() {
        return id;
    }

    public Long getUpdated() {
        return updated;
    }

    public String getThumb() {
        return thumb;
    }

    public List<Timeline> getTimeline() {
        return timeline;
    }

    public String getOpenStatus() {
        return openStatus;
    }

    public String getTitle() {
        return title;
    }

    public String getIden() {
        return iden;
    }

    public String getType() {
        return type;
    }

    public List<KeyValueModel> getInfo() {
        return info;
    }

    public String getAge() {
        return age;
    }
}
