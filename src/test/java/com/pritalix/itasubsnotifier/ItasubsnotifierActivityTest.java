package com.pritalix.itasubsnotifier;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.pritalix.itasubsnotifier.provider.SubtitlesProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItasubsnotifierActivityTest {

	@Test
	public void opensWithFavoritesTotalAndOneTabPerProvider() {
		ItasubsnotifierActivity activity = Robolectric.buildActivity(ItasubsnotifierActivity.class).setup().get();

		PagerAdapter tabs = ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
		assertEquals(12, tabs.getCount());
		assertEquals("Preferiti", tabs.getPageTitle(0));
		assertEquals("Totale", tabs.getPageTitle(1));
		for (int i = 0; i < 10; i++)
			assertEquals(SubtitlesProvider.values()[i].getName(), tabs.getPageTitle(i + 2));
	}
}
