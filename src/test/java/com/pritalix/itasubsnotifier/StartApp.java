/*
 * Runs the app in Robolectric with native graphics against sites served from the folder named by
 * the sites.data system property, then reports what a user would see. After the first fetch round
 * it prints every tab title. It then prints each Totale row as provider, rendered title and
 * resolutions, and draws the window into a PNG file under target.
 */
package com.pritalix.itasubsnotifier;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pritalix.itasubsnotifier.release.Release;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import stubsites.StubSites;

/**
 * The README's start command (mvn -Pstart test): opens the app in its host as a user does, against
 * the stand-in sites serving -Dsites.data, prints the tabs and the Total tab's rows and saves the
 * screen to target/start.png. It does the host's part only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubSites.serve(new File(System.getProperty("sites.data")));
		// Mounted storage gives the backup the main screen makes on opening a folder to write to.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ItasubsnotifierActivity activity = Robolectric.buildActivity(ItasubsnotifierActivity.class).setup().get();
		AppTest.runDevice();

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		for (int i = 0; i < pager.getAdapter().getCount(); i++)
			System.out.println("Tab " + i + ": " + pager.getAdapter().getPageTitle(i));
		pager.setCurrentItem(1, false);
		shadowOf(Looper.getMainLooper()).idle();
		// With several providers selected, position 1 is Totale. The tag is the one
		// FragmentPagerAdapter uses for that position.
		ListFragment total = (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		ListAdapter rows = total.getListAdapter();
		// Nothing is printed while the tab has no adapter.
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			View row = rows.getView(i, null, total.getListView());
			Release release = (Release) rows.getItem(i);
			System.out.println(release.getProvider().getName() + ": " + ((TextView) row.findViewById(R.id.release_label_title)).getText()
					+ " " + java.util.Arrays.toString(release.getResolutions()));
		}

		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size. The PNG format ignores the quality of
		// 100.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (FileOutputStream png = new FileOutputStream(new File("target", "start.png"))) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
	}
}
