/*
 * Holds the data of one unit record as plain mutable fields with getters and setters: an integer
 * date, a count, charge and break flags, an activity id, a unit value and mode, and up to four
 * text levels. getDisplayString joins the non-empty levels, and the comparator uses that string
 * for its equality test. getActivityAnnotation1 looks up the activity with the same id in the
 * Singleton's activity list.
 */
package com.galtaza.ptt;

import com.allatori.annotations.Rename;

@Rename
public class HistoryEntryUnit {
    private Long id = null;
    private String uuid = null;
    private Long activityId = null;
    private String comment = null;
    private boolean isCharged = false;
    private boolean ignoreChargedState = false;
    /**
     * Holds the date as yyyyMMdd digits, e.g. 20230509, which is the form the comparator parses
     * and compares numerically; null while unset.
     */
    private Integer dateInt = null;
    private Double count = null;
    private boolean isBreak = false;
    private boolean isChargeable = false;
    /**
     * Only level1 to level3 take part in the comparator's level walk; level4 appears only in the
     * display string.
     */
    private String level1 = null;
    private String level2 = null;
    private String level3 = null;
    private String level4 = null;
    private Integer unitValueInSeconds = null;
    private Integer unitMode = null;

    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public String getUuid() {
        return uuid;
    }
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    public Long getActivityId() {
        return activityId;
    }
    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }
    public String getComment() {
        return comment;
    }
    public void setComment(String comment) {
        this.comment = comment;
    }
    public boolean isCharged() {
        return isCharged;
    }
    public void setCharged(boolean isCharged) {
        this.isCharged = isCharged;
    }
    public boolean isIgnoreChargedState() {
        return ignoreChargedState;
    }
    public void setIgnoreChargedState(boolean ignoreChargedState) {
        this.ignoreChargedState = ignoreChargedState;
    }
    public Integer getDateInt() {
        return dateInt;
    }
    public void setDateInt(Integer dateInt) {
        this.dateInt = dateInt;
    }
    public Double getCount() {
        return count;
    }
    public void setCount(Double count) {
        this.count = count;
    }
    public boolean getIsBreak() {
        return isBreak;
    }
    public void setIsBreak(boolean isBreak) {
        this.isBreak = isBreak;
    }
    public boolean isChargeable() {
        return isChargeable;
    }
    public void setChargeable(boolean isChargeable) {
        this.isChargeable = isChargeable;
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

    public Integer getUnitValueInSeconds() {
        return unitValueInSeconds;
    }
    public void setUnitValueInSeconds(Integer unitValueInSeconds) {
        this.unitValueInSeconds = unitValueInSeconds;
    }
    public Integer getUnitMode() {
        return unitMode;
    }
    public void setUnitMode(Integer unitMode) {
        this.unitMode = unitMode;
    }




    /**
     * Joins the levels with ": " and skips null or empty ones, so levels "A", null and "C" give
     * "A: C". If level1 is empty but level2 is not, the result starts with ": ". It never returns
     * null: with all levels empty it gives "".
     */
    public String getDisplayString() {
        String res = "";
        if ((level1 != null) && (level1.length() > 0)) {
            res += level1;
        }
        if ((level2 != null) && (level2.length() > 0)) {
            res += ": "+level2;
        }
        if ((level3 != null) && (level3.length() > 0)) {
            res += ": "+level3;
        }
        if ((level4 != null) && (level4.length() > 0)) {
            res += ": "+level4;
        }
        return res;
    }

    /**
     * Scans all activities in order and returns annotation1 of the first one whose id equals
     * activityId, or null when none matches.
     */
    protected String getActivityAnnotation1() {
        String res = null;

        for (TTActivity activity : Singleton.getInstance().getAllActivities()) {
            if (activity.getId().equals(activityId)) {
                res = activity.getAnnotation1();
                break;
            }
        }

        return res;
    }
}
