/*
 * Holds one chunk of tracked time: its ids, start and end, comment, charge and break flags, up to
 * four text levels, time offsets and unit settings. Besides plain getters and setters, it works
 * out whether the chunk is still running and how long it lasts. It also builds a display string
 * from the levels and, through the Singleton's activity list, finds the first annotation of its
 * activity.
 */
package com.galtaza.ptt;

import com.allatori.annotations.Rename;

import java.util.Date;

/***
 * Java bean for the time tracking history.
 * An history entry represents a chunk of activity time.
 * 
 */

@Rename
public class HistoryEntry {

	private Long id = null;

	private String uuid = null;

	private Long activityId = null;

	private Date startTime = null;

	private Date endTime = null;

	private String comment = null;

	protected boolean isRunning() {
		// An entry counts as running when its end is unset or at or before the epoch, so an end of
		// 0 ms also means running.
		if (endTime == null || endTime.getTime() <= 0L) {
			return true;
		}

		return false;
	}

	/**
	 * For a running entry this returns null when asked to and otherwise the time up to now:
	 * started at 10:00 and read at 10:30, it gives 1,800,000. A finished entry gives end minus
	 * start. startTime must be set whenever a number is returned.
	 */
	protected Long getDurationInMillis(boolean returnNullIfRunning) {
		Long duration = null;

		if (returnNullIfRunning && this.isRunning()) {
			duration = null;
		} else if (this.isRunning()) {
			Date now = new Date();
			duration = now.getTime() - startTime.getTime();
		} else {
			// Should always be greater than 0
			duration = endTime.getTime() - startTime.getTime();
		}

		return duration;
	}
	
	private boolean isCharged = false;

	private boolean ignoreChargedState = false;

	private boolean isChargeable = false;

	private boolean isBreak = false;

	private String level1 = null;

	private String level2 = null;
	private String level3 = null;

	private String level4 = null;

	private Double startTimeOffset = null;

	private Double endTimeOffset = null;

	/**
	 * Joins the non-empty levels with ": " and skips the gaps: level1 "Client", an empty level2
	 * and level3 "Call" give "Client: Call"; if every level is empty the result is "".
	 */
	protected String getDisplayString() {
		String display = "";

		if (this.level1 != null && level1.length() > 0)
			display += level1;

		if (level2 != null && level2.length() > 0)
			display += ": " + level2;

		if (level3 != null && level3.length() > 0)
			display += ": " + level3;

		if (level4 != null && level4.length() > 0)
			display += ": " + level4;


		return display;
	}

	/**
	 * Scans the Singleton's activities and returns the annotation of the first one whose id equals
	 * activityId, or null when none matches, which includes a null activityId.
	 */
	protected String getActivityAnnotation1() {
		for (TTActivity activity : Singleton.getInstance().getAllActivities()) {
			if (activity.getId().equals(activityId)) {
				return activity.getAnnotation1();
			}
		}

		return null;
	}

	protected Long getId() {
		return id;
	}

	protected void setId(Long id) {
		this.id = id;
	}

	protected Long getActivityId() {
		return activityId;
	}

	protected void setActivityId(Long activityId) {
		this.activityId = activityId;
	}

	protected Date getStartTime() {
		return startTime;
	}

	protected void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	protected Date getEndTime() {
		return endTime;
	}

	protected void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	protected Boolean getIsBreak() {
		return isBreak;
	}

	/**
	 * The Boolean is unboxed into a primitive field, so passing null throws NullPointerException.
	 */
	protected void setIsBreak(Boolean isBreak) {
		this.isBreak = isBreak;
	}

	protected String getComment() {
		return comment;
	}

	protected void setComment(String comment) {
		this.comment = comment;
	}


	protected boolean isCharged() {
		return isCharged;
	}

	protected void setCharged(boolean isCharged) {
		this.isCharged = isCharged;
	}

	protected boolean isIgnoreChargedState() {
		return ignoreChargedState;
	}

	protected void setIgnoreChargedState(boolean ignoreChargedState) {
		this.ignoreChargedState = ignoreChargedState;
	}

	protected boolean isChargeable() {
		return isChargeable;
	}

	protected void setChargeable(boolean isChargeable) {
		this.isChargeable = isChargeable;
	}

	protected String getLevel1() {
		return level1;
	}

	protected void setLevel1(String level1) {
		this.level1 = level1;
	}

	protected String getLevel2() {
		return level2;
	}

	protected void setLevel2(String level2) {
		this.level2 = level2;
	}

	protected String getLevel3() {
		return level3;
	}

	protected void setLevel3(String level3) {
		this.level3 = level3;
	}

	protected String getLevel4() {
		return level4;
	}

	protected void setLevel4(String level4) {
		this.level4 = level4;
	}

	protected String getUuid() {
		return uuid;
	}

	protected void setUuid(String uuid) {
		this.uuid = uuid;
	}

	protected Double getEndTimeOffset() {
		return endTimeOffset;
	}

	protected void setEndTimeOffset(Double endTimeOffset) {
		this.endTimeOffset = endTimeOffset;
	}

	protected Double getStartTimeOffset() {
		return startTimeOffset;
	}

	protected void setStartTimeOffset(Double startTimeOffset) {
		this.startTimeOffset = startTimeOffset;
	}

	private Integer unitValueInSeconds = null;

	private Integer unitMode = null;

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

}
