package kr.co.syviro.mobi.sospecial;

import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * The friends panel, sliding in from the right: it hosts SspBuddyFragment.
 */
public class SspBuddyAct extends SspSlideViewContainerAct {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout list = new FrameLayout(this);
		list.setId(R.id.listview);
		setPanel(list, false);
		// Only on a fresh start: after a restore the fragment manager brings back the fragment
		// itself, and adding another would stack two lists.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(R.id.listview, new SspBuddyFragment()).commit();
	}
}
