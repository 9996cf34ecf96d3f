/*
 * Names six history filter modes as plain enum constants.
 */
package com.galtaza.ptt;

import com.allatori.annotations.Rename;

@Rename
public enum HistoryFilter {
    TODAY_VIEW,
    UNCHARGED,
    FROM_TO,
    FROM_TO_UNCHARGED,
    FROM_TO_CHARGED_IS_ONE,
    ALL
}
