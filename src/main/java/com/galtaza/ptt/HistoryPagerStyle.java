/*
 * Selects the step between history pager pages: one day, week or month.
 */
package com.galtaza.ptt;

import com.allatori.annotations.Rename;

@Rename
public enum HistoryPagerStyle {
    DAY,
    WEEK,
    MONTH
}
