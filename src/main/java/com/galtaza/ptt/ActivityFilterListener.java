/*
 * Callback contract for receiving a filter string whenever it changes.
 */
package com.galtaza.ptt;

import com.allatori.annotations.Rename;

@Rename
interface ActivityFilterListener {
	@Rename
	void filterChanged(String newFilter);
}
