/*
 * Calls load() only the first time the fragment is shown after being hidden, then counts each
 * later reveal.
 */
package com.garvilin.music.ui.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment implements FragmentLoad {
	public int reqeustCount = 0;

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			if (reqeustCount == 0)
				load();
			reqeustCount++;
		}
	}

	@Override
	public void load() {

	}
}
