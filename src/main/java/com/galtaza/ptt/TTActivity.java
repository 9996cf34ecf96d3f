/*
 * Plain data holder for one trackable activity: database id and uuid, up to four name levels,
 * running, break, archived and chargeable flags, its group, a display order and a set of unit
 * settings. Apart from getDisplayString, which toString also returns so that anything printing the
 * object shows the joined name, each method only reads or writes one field.
 */
package com.galtaza.ptt;

import com.allatori.annotations.Rename;

@Rename
public class TTActivity {

    /**
     * Null until setId is called.
     */
    private Long id = null;
    private String uuid = null;
    private String level1 = null;
    private String level2 = null;
    private String level3 = null;
    private String level4 = null;
    /**
     * The flags start false, but the setters accept null, so a getter can return null if a caller
     * passed it.
     */
    private Boolean isRunning = false;
    private Boolean isBreak = false;
    private String annotation1 = null;
    private Boolean isArchived = false;
    /**
     * Defaults to group 0, while Singleton's current group starts at 1.
     */
    private Long activityGroup = 0L;
    private Boolean isChargeable = false;
    /**
     * Null until setDisplayOrder is called.
     */
    private Integer displayOrder = null;

    /**
     * All unit settings start null and are stored exactly as given; this class attaches no meaning
     * to their numbers.
     */
    private Integer unitMode = null;
    private Integer unitModeDefaultAction = null;
    private Double unitModeDefaultCount = null;
    private Integer unitValueSeconds = null;
    private Integer unitDisplayMode = null;
    private Integer unitSummaryMode1 = null;
    private Integer unitSummaryMode2 = null;
    private Integer unitDisplayOrder = null;

    @Override
    public String toString() {
        return this.getDisplayString();
    }

    /**
     * Appends each non-empty level and puts ": " before the second to fourth. For example, level1
     * "Work", level2 null and level3 "Email" give "Work: Email". With level1 empty and level2
     * "Email" the result is ": Email", and with all levels null or empty it is the empty string.
     */
    public String getDisplayString() {
        String s = "";
        if(this.level1 != null && this.level1.length() > 0) {
            s += this.level1;
        }
        if(this.level2 != null && this.level2.length() > 0) {
            s += ": " + this.level2;
        }
        if(this.level3 != null && this.level3.length() > 0) {
            s += ": " + this.level3;
        }
        if(this.level4 != null && this.level4.length() > 0) {
            s += ": " + this.level4;
        }
        return s;
    }

    public Boolean getIsRunning() {
        return isRunning;
    }

    public void setIsRunning(Boolean isRunning) {
        this.isRunning = isRunning;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLevel1() {
        return level1;
    }

    public void setLevel1(String level1) {
        this.level1 = level1;
    }

    public String getLevel2() {
        return level2;
    }

    public void setLevel2(String level2) {
        this.level2 = level2;
    }

    public String getLevel3() {
        return level3;
    }

    public void setLevel3(String level3) {
        this.level3 = level3;
    }

    public String getLevel4() {
        return level4;
    }

    public void setLevel4(String level4) {
        this.level4 = level4;
    }

    public Boolean getIsBreak() {
        return isBreak;
    }

    public void setIsBreak(Boolean isBreak) {
        this.isBreak = isBreak;
    }

    public String getAnnotation1() {
        return annotation1;
    }

    public void setAnnotation1(String annotation1) {
        this.annotation1 = annotation1;
    }

    public Boolean getIsArchived() {
        return isArchived;
    }

    public void setIsArchived(Boolean isArchived) {
        this.isArchived = isArchived;
    }

    public Boolean getIsChargeable() {
        return isChargeable;
    }

    public void setIsChargeable(Boolean isChargeable) {
        this.isChargeable = isChargeable;
    }

    public Long getActivityGroup() {
        return activityGroup;
    }

    public void setActivityGroup(Long activityGroup) {
        this.activityGroup = activityGroup;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    public Integer getUnitMode() {
        return unitMode;
    }

    public void setUnitMode(Integer unitMode) {
        this.unitMode = unitMode;
    }

    public Integer getUnitValueSeconds() {
        return unitValueSeconds;
    }

    public void setUnitValueSeconds(Integer unitValueSeconds) {
        this.unitValueSeconds = unitValueSeconds;
    }

    public Integer getUnitDisplayMode() {
        return unitDisplayMode;
    }

    public void setUnitDisplayMode(Integer unitDisplayMode) {
        this.unitDisplayMode = unitDisplayMode;
    }

    public Integer getUnitSummaryMode1() {
        return unitSummaryMode1;
    }

    public void setUnitSummaryMode1(Integer unitSummaryMode1) {
        this.unitSummaryMode1 = unitSummaryMode1;
    }

    public Integer getUnitSummaryMode2() {
        return unitSummaryMode2;
    }

    public void setUnitSummaryMode2(Integer unitSummaryMode2) {
        this.unitSummaryMode2 = unitSummaryMode2;
    }

    public Integer getUnitDisplayOrder() {
        return unitDisplayOrder;
    }

    public void setUnitDisplayOrder(Integer unitDisplayOrder) {
        this.unitDisplayOrder = unitDisplayOrder;
    }

    public Integer getUnitModeDefaultAction() {
        return unitModeDefaultAction;
    }

    public void setUnitModeDefaultAction(Integer unitModeDefaultAction) {
        this.unitModeDefaultAction = unitModeDefaultAction;
    }

    public Double getUnitModeDefaultCount() {
        return unitModeDefaultCount;
    }

    public void setUnitModeDefaultCount(Double unitModeDefaultCount) {
        this.unitModeDefaultCount = unitModeDefaultCount;
    }
}
