/*
 * Runs itself as a JUnit class from main, so that the Robolectric runner sets up the Android
 * environment, then follows the launch path. It starts the shop server through
 * ShopTestCase.startShop and builds the launcher activity, then waits until that activity
 * finishes. It builds the next activity from the intent the first one started, then prints its
 * visible text and the prices for each cover-flow entry. The server is stopped in finally, so a
 * failed wait still releases its port.
 */
package cn.jalvilia.mobile;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.TextView;

import cn.jalvilia.mobile.gui.IndexActivity;
import cn.jalvilia.mobile.gui.R;
import cn.jalvilia.mobile.gui.TodayActivity;
import cn.jalvilia.mobile.stub.ShopServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * README's start (no test): starts the stand-in shop server, launches IndexActivity under
 * Robolectric as the launcher would, waits for the TodayActivity it opens and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Start.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		ShopServer server = ShopTestCase.startShop();
		try {
			IndexActivity index = Robolectric.buildActivity(IndexActivity.class,
					new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
			// The index screen counts as done once it is finishing, and its start request is then
			// taken from the shadow's record of started intents. The next screen is therefore
			// built from exactly the intent the app produced.
			ShopTestCase.waitFor(index::isFinishing);
			Intent next = shadowOf(index).getNextStartedActivity();
			TodayActivity today = Robolectric.buildActivity(TodayActivity.class, next).setup().get();
			TextView product = today.findViewById(R.id.product);
			// Printing waits until the product view has text, with waitFor idling the main looper
			// and sleeping between checks; reading it at once could find it empty.
			ShopTestCase.waitFor(() -> product.getText().length() > 0);
			System.out.println("== " + today.getClass().getSimpleName() + " ==");
			print(today.getWindow().getDecorView());
			Gallery coverflow = today.findViewById(R.id.coverflow);
			for (int i = 0; i < coverflow.getCount(); i++) {
				coverflow.setSelection(i);
				// Even with a condition that is already true, waitFor idles the main looper once
				// more, which lets work posted by setSelection run before the prices are read.
				ShopTestCase.waitFor(() -> true);
				System.out.println("cover flow " + (i + 1) + ": " + product.getText() + "  "
						+ text(today, R.id.market_price) + " " + text(today, R.id.team_price) + " "
						+ text(today, R.id.discount));
			}
		} finally {
			server.stop();
		}
	}

	private static String text(TodayActivity today, int id) {
		return ((TextView) today.findViewById(id)).getText().toString();
	}

	private static void print(View view) {
		// Only TextViews that are shown and non-empty are printed, and a TextView is not descended
		// into. Other leaf views print nothing, and groups are walked depth-first in child order.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
