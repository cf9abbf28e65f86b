/*
 * Start-up screen: it fetches today's JSON from a fixed URL in the background, stores it through
 * Json.saveJsonString under the key "today", then opens TodayActivity and finishes itself. A
 * failed fetch only shows the exception text as a toast. onPostExecute runs either way, so
 * TodayActivity is opened even when nothing was saved.
 */
package cn.jalvilia.mobile.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import cn.jalvilia.mobile.data.utility.Json;

import java.io.IOException;

public class IndexActivity extends Activity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index);

		new IndexAsyncTask(this).execute("http://mobile.shop.example/today");
	}

	public final class IndexAsyncTask extends AsyncTask<String, String, Object> {

		private Context context;

		public IndexAsyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected Object doInBackground(String... params) {
			try {
				// params[0] is the URL passed to execute in onCreate.
				String data = Json.getJsonString(params[0]);
				Json.saveJsonString(context, "today", data);
			} catch (IOException e) {
				publishProgress(e.toString());
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			Toast.makeText(IndexActivity.this, values[0], Toast.LENGTH_SHORT)
					.show();
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Object result) {

			Intent intent = new Intent(IndexActivity.this, TodayActivity.class);
			startActivity(intent);

			// Finishing removes this screen from the back stack, so going back from TodayActivity
			// does not return here.
			IndexActivity.this.finish();

			// Called right after startActivity and finish so the zoom animations replace the
			// default transition.
			overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
		}

	}
}
