/*
 * Read-only audit entry: the creator and creatorName, remarks, a stage and a time, all kept as
 * strings and exposed only through getters.
 */
package com.melromex.model;

public class AuditHistory {
    private String creator;
    private String creatorName;
    private String remarks;
    private String stage;
    private String time;

    public String getCreator() {
        return creator;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getStage() {
        return stage;
    }

    public String getTime() {
        return time;
    }
}
