/*
 * Supplies the second tab's view by inflating tab_frag2_layout, or no view at all when the
 * fragment has no container.
 */
package com.galtaza.ptt;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class Tab2Fragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			// No containing frame, so there is no view to create
			return null;
		}
        // Passing false leaves attaching the view to the fragment manager; the cast needs the
        // layout's root to be a LinearLayout.
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.tab_frag2_layout, container, false);

		return v;
	}

}
