package com.galtaza.ptt;

import com.zenrolio.annotations.Rename;

@Rename
public enum HistoryPagerStyle {
    DAY,
    WEEK,
    MONTH
}
