package com.galtaza.ptt;

import com.allatori.annotations.Rename;

/**
 * Object for storing a group of activities (table activity_groups).
 * 
 */
@Rename
public class ActivityGroup {

    /** ID */
	private Long id = null;

    /** UUID */
	private String uuid = null;

    /** Name */
	private String name = null;

	/**
	 * @return the id
	 */
	protected Long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	protected void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return the uuid
	 */
	protected String getUuid() {
		return uuid;
	}

	/**
	 * @param uuid the uuid to set
	 */
	protected void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * @return the name
	 */
	protected String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	protected void setName(String name) {
		this.name = name;
	}

}
