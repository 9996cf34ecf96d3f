package com.galtaza.ptt;

import com.allatori.annotations.Rename;

/**
 * Interface for daily comments listener.
 *
 */
@Rename
interface DayCommentListener {
	
	/**
	 * Called when a new daily comment was added.
	 * @param dayComment Daily comment that was added
	 */
	void dayCommentAdded(DayComment dayComment);
	
	/**
	 * Called when a daily comment was changed.
	 * @param dayComment Daily comment that was changed
	 */
	void dayCommentChanged(DayComment dayComment);
	
	/**
	 * Called when a daily comment was deleted.
	 * @param id ID of the deleted daily comment
	 */
	@Rename
	void dayCommentDeleted(Long id);
}
