/*
 * Declares callbacks for creation, change and deletion of history entries and their units; a
 * deletion passes only the id.
 */
package com.galtaza.ptt;

import com.allatori.annotations.Rename;

@Rename
interface HistoryListener {
    void historyItemChanged(HistoryEntry historyEntry);
    void historyItemCreated(HistoryEntry historyEntry);
    @Rename
    void historyItemDeleted(Long historyEntryId);
    void historyItemUnitChanged(HistoryEntryUnit unit);
    void historyItemUnitCreated(HistoryEntryUnit unit);
    void historyItemUnitDeleted(Long unitId);
}
