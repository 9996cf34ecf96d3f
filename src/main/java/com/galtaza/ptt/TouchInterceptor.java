package com.galtaza.ptt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * ListView whose rows can be dragged to another place by their grab handle at the right edge (as
 * wide as a row is high). While dragging, the dragged row shows the handle background and the row
 * under the finger opens to the expanded height; on release the DropListener gets both positions.
 */
public class TouchInterceptor extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener mDropListener;
	private int mDragPos = INVALID_POSITION;
	private int mTargetPos = INVALID_POSITION;
	private final int mItemHeightNormal;
	private final int mItemHeightExpanded;

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
		mItemHeightNormal = getResources().getDimensionPixelSize(R.dimen.normal_height);
		mItemHeightExpanded = getResources().getDimensionPixelSize(R.dimen.expanded_height);
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mDropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN
				&& ev.getX() >= getWidth() - mItemHeightNormal) {
			int pos = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (pos != INVALID_POSITION) {
				mDragPos = pos;
				mTargetPos = pos;
				showDrag();
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragPos == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			int pos = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (pos != INVALID_POSITION) {
				mTargetPos = pos;
				showDrag();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int from = mDragPos;
			mDragPos = INVALID_POSITION;
			showDrag();
			if (ev.getAction() == MotionEvent.ACTION_UP && mTargetPos != from) {
				mDropListener.drop(from, mTargetPos);
			}
			break;
		}
		return true;
	}

	/**
	 * Marks the dragged row and opens the row at the target position; with no drag all rows are
	 * back to normal.
	 */
	private void showDrag() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int pos = getFirstVisiblePosition() + i;
			child.setBackgroundResource(pos == mDragPos ? R.drawable.handle : 0);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			lp.height = (mDragPos != INVALID_POSITION && pos == mTargetPos && pos != mDragPos)
					? mItemHeightExpanded : mItemHeightNormal;
			child.setLayoutParams(lp);
		}
	}
}
