/*
 * Callback contract for activity lifecycle events (creation, change, start, stop and deletion),
 * passing the activity or its id.
 */
package com.galtaza.ptt;

import com.allatori.annotations.Rename;

@Rename
interface ActivityListener {
	void activityCreated(TTActivity newActivity);
	void activityChanged(TTActivity changedActivity);
	void activityStarted(Long activityId);
	void activityStopped(Long activityId);
	void activityDeleted(Long deletedActivityId);
}
