/*
 * Holds two history entry ids and a duration in milliseconds, each initially null.
 */
package com.galtaza.ptt;

import com.allatori.annotations.Rename;

@Rename
public class HistoryGap {
    protected Long historyEntryIdBefore = null;
    protected Long historyEntryIdAfter = null;
    protected Long durationInMillis = null;
}
