/*
 * Callback told when an ActivityGroup is added, changed, or deleted by id.
 */
package com.galtaza.ptt;

import com.allatori.annotations.Rename;

@Rename
interface GroupListener
{
	public void groupAdded (ActivityGroup group);
	public void groupChanged (ActivityGroup group);
    @Rename
	public void groupDeleted (Long groupId);
}
