/*
 * Callback that receives, through goToDate, a Date to move to.
 */
package com.galtaza.ptt;

import com.allatori.annotations.Rename;

import java.util.Date;

@Rename
public interface GoToDateListener {
	
    public void goToDate(Date date);
    
}
