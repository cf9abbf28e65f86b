/*
 * Shows one of four help pages, chosen by the int extra under TYPE_TAG. For FAQ, feedback and
 * privacy, onCreate uses the product_about layout and starts the inner DataAsyncTask. That task
 * fetches the page HTML into the outer field data and, in onPostExecute, calls initGUI to put the
 * HTML into a WebView. ABOUT_APP uses the more_about layout and calls initGUI at once with no
 * fetch. The field type picks both the layout in onCreate and the branch in initGUI, so the two
 * switches must stay in step.
 */
package cn.jalvilia.mobile.gui;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvilia.mobile.data.utility.Json;

import java.io.IOException;

public class MoreAboutActivity extends TemplateActivity implements
		View.OnClickListener {
	/**
	 * These are the values MoreActivity sends under TYPE_TAG. Any other value matches no case in
	 * onCreate, so no content view is set and initGUI is never called.
	 */
	public static final int NOMAL_PROBLEMS = 0;
	public static final int FEED_BACK = 1;
	public static final int PRIVACY_POLICY = 2;
	public static final int ABOUT_APP = 3;
	private WebView content;
	private TextView title;
	private Button tel;
	private Button more;
	private Button back;
	private String data;
	private int type;
	public static final String TAG = "MoreAboutActivity";
	public static final String TYPE_TAG = "MoreAboutActivityType";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// getIntExtra falls back to 0, so a missing extra opens the NOMAL_PROBLEMS page.
		type=getIntent().getIntExtra(TYPE_TAG, 0);
		switch (type) {
		case NOMAL_PROBLEMS:
			setContentView(R.layout.product_about);
			new DataAsyncTask(this).execute("http://mobile.store.example/helps/faq");
			break;
		case FEED_BACK:
			setContentView(R.layout.product_about);
			new DataAsyncTask(this).execute("http://mobile.store.example/helps/feedback");
			break;
		case PRIVACY_POLICY:
			setContentView(R.layout.product_about);
			new DataAsyncTask(this).execute("http://mobile.store.example/helps/privacy");
			break;
		case ABOUT_APP:
			setContentView(R.layout.more_about);
			initGUI();
			break;
		}
	}

	// Loads the page HTML in the background, then builds the UI with it
	public class DataAsyncTask extends AsyncTask<String, Integer, Object> {
		/**
		 * This is the activity itself, used for the loading dialog and the error toast on the UI
		 * thread.
		 */
		private Context context;
		private Dialog loading;
		/**
		 * Set on the background thread and only read in onPostExecute, because a Toast cannot be
		 * shown from doInBackground.
		 */
		private IOException error;

		public DataAsyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected Object doInBackground(String... urls) {
			// Only the first URL is used. The result is returned as null because the HTML goes
			// through the outer data field.
			tryToLoadData(urls[0]);
			return null;
		}

		private void tryToLoadData(String url) {
			try {
				// data is written on the background thread and read by initGUI from onPostExecute
				// on the UI thread. On IOException it stays null and the error is toasted there.
				data = Json.getJsonString(url);
			} catch (IOException e) {
				error = e;
			}
		}

		@Override
		protected void onPreExecute() {
			// The dialog is created and shown on the UI thread before the fetch starts, and
			// dismissed in onPostExecute.
			loading = new Loading(context);
			loading.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {
			loading.dismiss();
			if (error != null)
				Toast.makeText(context, error.toString(), Toast.LENGTH_SHORT).show();
			// initGUI runs after both success and failure. After a failure, data is still null
			// when it reaches the WebView.
			initGUI();
			super.onPostExecute(result);
		}
	}

	@Override
	public void initGUI() {
		switchTab(MYMIQI);
		switch (type) {
		case NOMAL_PROBLEMS:
			title = (TextView) findViewById(R.id.title);
			content = (WebView) findViewById(R.id.content);
			// The three web branches differ only in the title string. Each sets the smallest text
			// size, then loads data as UTF-8 HTML with no base URL.
			content.getSettings().setTextSize(WebSettings.TextSize.SMALLEST);
			content.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
			title.setText(R.string.nomal_problems);
			more = (Button) findViewById(R.id.back_to_product_info);
			more.setOnClickListener(this);
			break;
		case FEED_BACK:
			title = (TextView) findViewById(R.id.title);
			content = (WebView) findViewById(R.id.content);
			content.getSettings().setTextSize(WebSettings.TextSize.SMALLEST);
			content.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
			title.setText(R.string.feed_back);
			more = (Button) findViewById(R.id.back_to_product_info);
			more.setOnClickListener(this);
			break;
		case PRIVACY_POLICY:
			title = (TextView) findViewById(R.id.title);
			content = (WebView) findViewById(R.id.content);
			content.getSettings().setTextSize(WebSettings.TextSize.SMALLEST);
			content.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
			title.setText(R.string.privacy_policy);
			more = (Button) findViewById(R.id.back_to_product_info);
			more.setOnClickListener(this);
			break;

		// The more_about layout uses different ids (head_title, button_left, tel), so this branch
		// binds its own views and listeners instead of using onClick.
		case ABOUT_APP:
			title = (TextView) findViewById(R.id.head_title);
			title.setText("关于客户端");
			tel = (Button) findViewById(R.id.tel);
			tel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					call("4000-123-456");
				}
			});
			back = (Button) findViewById(R.id.button_left);
			back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					backPre();
				}
			});
			break;
		}
		super.initGUI();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// back_to_product_info is the button bound as more in the three web branches. It leaves
		// the page through backPre.
		case R.id.back_to_product_info:
			backPre();
			break;

		}
	}
}
