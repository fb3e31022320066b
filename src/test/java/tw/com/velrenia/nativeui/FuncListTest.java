/*
 * Robolectric tests of the FuncList activity, which lists the POIs in the static Papago.destList.
 * Each test sets destList before building the activity, which reads it when created. A row's title
 * and icon depend on which fields its POI has.
 */
package tw.com.velrenia.nativeui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pelnevan.M10General.Papago;
import com.pelnevan.M10General.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import tw.com.velrenia.geo.ProfilePoiGpsDataData;

@RunWith(RobolectricTestRunner.class)
public class FuncListTest {
	/**
	 * x and y are in millionths of a degree; the tests pass 0 where coordinates play no part.
	 */
	private static ProfilePoiGpsDataData poi(String name, String address, String tel, int x, int y) {
		ProfilePoiGpsDataData p = new ProfilePoiGpsDataData();
		p.name = name;
		p.address = address;
		p.tel = tel;
		p.gpsDataData.x = x;
		p.gpsDataData.y = y;
		return p;
	}

	@Test
	public void showsARowPerEntryWithTheIconOfItsKind() {
		Papago.destList = new ArrayList<ProfilePoiGpsDataData>();
		Papago.destList.add(poi("Shop", "Main St 5", "0223456789", 0, 0));
		Papago.destList.add(poi("Shop", "Main St 5", null, 0, 0));
		Papago.destList.add(poi("Park", null, null, 0, 0));
		Papago.destList.add(poi(null, null, null, 121564500, 25033900));
		FuncList list = Robolectric.buildActivity(FuncList.class).setup().get();

		ListAdapter adapter = list.getListAdapter();
		assertEquals(4, adapter.getCount());
		// The title takes tel first, then address, then name, then the coordinates as "lat,lon".
		// The icon is phone for a tel, add for an address or name, and position for coordinates
		// alone.
		String[] titles = { "0223456789", "Main St 5", "Park", "25.033900,121.564500" };
		int[] icons = { R.drawable.phone, R.drawable.add, R.drawable.add, R.drawable.position };
		for (int i = 0; i < 4; i++) {
			View row = adapter.getView(i, null, list.getListView());
			assertEquals(titles[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
			// getCreatedFromResId tells which drawable the row's img background was made from.
			assertEquals(icons[i], shadowOf(row.findViewById(R.id.img).getBackground()).getCreatedFromResId());
		}
	}

	@Test
	public void goesBackToTheMapWhenThereIsNothingToList() {
		// With a null destList the activity finishes at once and starts Papago, returning to the
		// map.
		Papago.destList = null;
		FuncList list = Robolectric.buildActivity(FuncList.class).setup().get();
		assertTrue(list.isFinishing());
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(Papago.class.getName(), next.getComponent().getClassName());
	}
}
