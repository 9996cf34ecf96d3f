package com.galtaza.ptt;

import com.allatori.annotations.Rename;

/**
 * Object for storing a comment for a specific day.
 * 
 */
@Rename
public class DayComment {

    /** ID */
	private Long id = null;

    /** Comment */
	private String comment = null;

    /** Flag */
	private Integer flag1 = null;

    /** Activity group ID */
	private Long activityGroupId = null;
	
	/**
	 * @return the id
	 */
	protected Long getId() {
		// All fields are boxed and start as null, matching the nullable columns of daily_comment.
		// Callers must expect null for any value that has not been set.
		return id;
	}

	/**
	 * @param id the id to set
	 */
	protected void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return the comment
	 */
	protected String getComment() {
		return comment;
	}

	/**
	 * @param comment the comment to set
	 */
	protected void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * @return the flag1
	 */
	protected Integer getFlag1() {
		return flag1;
	}

	/**
	 * @param flag1 the flag1 to set
	 */
	protected void setFlag1(Integer flag1) {
		this.flag1 = flag1;
	}

	/**
	 * @return the activityGroupId
	 */
	protected Long getActivityGroupId() {
		return activityGroupId;
	}

	/**
	 * @param activityGroupId the activityGroupId to set
	 */
	protected void setActivityGroupId(Long activityGroupId) {
		this.activityGroupId = activityGroupId;
	}

}
