/*
 * Checks the launch path. IndexActivity, started as the launcher, fetches today's offers, stores
 * them locally under "today" and finishes. TodayActivity then shows those four offers in its cover
 * flow, with the first offer's prices and discount filled in.
 */
package cn.jalvilia.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import cn.jalvilia.mobile.data.JsonProduct;
import cn.jalvilia.mobile.data.utility.Json;
import cn.jalvilia.mobile.gui.CoverFlow;
import cn.jalvilia.mobile.gui.IndexActivity;
import cn.jalvilia.mobile.gui.R;
import cn.jalvilia.mobile.gui.TodayActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends ShopTestCase {

	@Test
	public void launcherOpensTodayWithTheSeededOffers() throws Exception {
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// The index screen works in the background, so the test waits until it has either started
		// another screen or finished.
		waitFor(() -> shadowOf(index).getNextStartedActivity() != null || index.isFinishing());
		assertEquals(true, index.isFinishing());
		// The count is read from the locally stored "today" JSON, which shows that the fetched
		// offers were saved.
		assertEquals(4, new JsonProduct(Json.readJsonString(RuntimeEnvironment.getApplication(), "today")).getProductNumber());

		TodayActivity today = Robolectric.buildActivity(TodayActivity.class).setup().get();
		// The product title is filled in only after the offers load, so an empty title means the
		// screen is not ready yet.
		waitFor(() -> ((TextView) today.findViewById(R.id.product)).getText().length() > 0);
		assertEquals(4, ((CoverFlow) today.findViewById(R.id.coverflow)).getAdapter().getCount());
		assertEquals("玫瑰保湿精华露", ((TextView) today.findViewById(R.id.product)).getText().toString());
		assertEquals("￥200", ((TextView) today.findViewById(R.id.market_price)).getText().toString());
		assertEquals("￥100", ((TextView) today.findViewById(R.id.team_price)).getText().toString());
		// The discount of 5.0 matches a team price of 100 that is half of the market price of 200.
		assertEquals("5.0折", ((TextView) today.findViewById(R.id.discount)).getText().toString());
	}
}
