/*
 * Checks the span count ColumnGridLayoutManager settles on after a real layout, on a sideways
 * tablet and on a phone, with the manager attached before or after the activity first lays out.
 */
package com.dalrerix.songoffline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
	/**
	 * Shows a RecyclerView full width and gives the span count of its ColumnGridLayoutManager.
	 * @param beforeLayout is set to {@code true} to set the manager before the first layout pass.
	 */
	private static int spanCount(boolean beforeLayout) {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
		Activity activity = controller.get();
		RecyclerView view = new RecyclerView(activity);
		activity.setContentView(view);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
		// Attaching here means the first layout pass already runs with the manager; otherwise the
		// view is laid out empty and gets the manager afterwards.
		if (beforeLayout) {
			view.setLayoutManager(manager);
		}
		controller.start().resume().visible();
		Services.idleMain();
		if (!beforeLayout) {
			view.setLayoutManager(manager);
		}
		// Idling again lets the layout that follows setLayoutManager finish before the span count
		// is read.
		Services.idleMain();
		return manager.getSpanCount();
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
	public void sidewaysTabletGetsColumnsOfUprightWidth() {
		// 800 / 3 = 266: 1280 / 5 = 256 is nearest
		assertEquals(5, spanCount(false));
		assertEquals(5, spanCount(true));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void phoneKeepsSpanCount() {
		// On a 360dp-wide phone the 3 given to the constructor is expected to stay.
		assertEquals(3, spanCount(false));
	}
}
