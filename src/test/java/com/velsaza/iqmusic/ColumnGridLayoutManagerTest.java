/*
 * Checks that ColumnGridLayoutManager recomputes its span count from the measured view width. This
 * happens whether the view is laid out before the manager is attached or only after the activity
 * becomes visible. grid() supplies a RecyclerView with twelve blank items, set as the activity's
 * content.
 */
package com.velsaza.iqmusic;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** In landscape the view is 470 px wide and the portrait screen 320: two columns of 160 px ask for three. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ColumnGridLayoutManagerTest {

	static RecyclerView grid(Activity activity) {
		RecyclerView view = new RecyclerView(activity);
		view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				// Plain empty views are enough; only the span count is checked, not what the items
				// show.
				return new RecyclerView.ViewHolder(new View(parent.getContext())) {};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				// Twelve items give the layout children to place.
				return 12;
			}
		});
		activity.setContentView(view);
		return view;
	}

	@Test
	public void measuredWideViewGetsMoreColumns() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView view = grid(activity);
		// The view is measured and laid out before the manager is attached, so the manager sees
		// the landscape width at once.
		view.measure(View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 470, 300);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
		view.setLayoutManager(manager);
		assertEquals(3, manager.getSpanCount());
	}

	@Test
	public void managerSetBeforeMeasureFitsAfterLayout() {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(controller.get(), 2);
		grid(controller.get()).setLayoutManager(manager);
		// Before any layout the view has no width, so the requested two columns stand.
		assertEquals(2, manager.getSpanCount());
		// Becoming visible triggers measure and layout, after which the manager widens to three
		// columns.
		controller.start().resume().visible();
		assertEquals(3, manager.getSpanCount());
	}
}
