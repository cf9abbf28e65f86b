/*
 * Shows one ordered product with a comment box and posts a review of it. onCreate takes the
 * product and its order from the intent extras and starts GetComment, and only once that fetch
 * succeeds does initGUI build the screen, prefilled from the shared content field. The send button
 * runs checkComment, which starts one DataAsyncTask per product to post: this product alone, or
 * each product in the order's cart when the check box is ticked. Each task shows its own loading
 * dialog and toasts the server's reply.
 */
package cn.jalvilia.mobile.gui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvilia.mobile.data.OrderDetail;
import cn.jalvilia.mobile.data.Product;
import cn.jalvilia.mobile.data.utility.ImageFile;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;

/**
 * (individual数据请参考:product)
 */
public class CommodityEvaluationActivity extends TemplateActivity implements
		View.OnClickListener {
	public static final String TAG = "CommodityEvaluationActivity";
	public static final String PRODUCT = "product";
	public static final String TEAM = "team";
	private Button back, to_comment;
	private TextView title, product_title, number, price, total_price;
	private EditText comment;
	private ImageView thumb;
	private CheckBox set_all_comment;
	private Product product;
	private OrderDetail order;
	private Bitmap image;
	/**
	 * Comment text fetched by GetComment and read by initGUI to prefill the box; null until the
	 * fetch has been parsed.
	 */
	private String content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commodity_evaluation);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			product = (Product) bundle.getSerializable(PRODUCT);
			order = (OrderDetail) bundle.getSerializable(TEAM);
		}
		// initGUI is not called here: GetComment's onPostExecute calls it, so every view field
		// stays null until the fetch finishes.
		new GetComment(this, product.id).execute();
	}

	@Override
	protected void onDestroy() {
		Log.i("miqi", "CommodityEvaluationActivity-destroy");
		// Frees the thumbnail that initGUI downloaded and put in the ImageView.
		releaseBitmap(image);
		super.onDestroy();
	}

	@Override
	public void initGUI() {
		switchTab(MYMIQI);
		back = (Button) findViewById(R.id.button_left);
		back.setOnClickListener(this);
		title = (TextView) findViewById(R.id.head_title);
		title.setText("商品评价");
		thumb = (ImageView) findViewById(R.id.thumb);
		try {
			// The download runs inside initGUI, which is reached from GetComment's onPostExecute;
			// on IOException the thumbnail is left empty and the rest of the screen is still
			// built.
			image = ImageFile.downloadImage(this, product.thumb);
			thumb.setImageBitmap(image);
		} catch (IOException e) {
			e.printStackTrace();
		}
		product_title = (TextView) findViewById(R.id.product_title);
		product_title.setText(product.product);
		number = (TextView) findViewById(R.id.number);
		number.setText(product.number + "");
		price = (TextView) findViewById(R.id.price);
		// One decimal place: for example team_price 12.5 and number 3 show "12.5" and a total of
		// "37.5".
		price.setText(String.format("%.1f", product.team_price));
		total_price = (TextView) findViewById(R.id.total_price);
		total_price.setText(String.format("%.1f", product.team_price
				* product.number));
		comment = (EditText) findViewById(R.id.comment);
		// Only a non-empty fetched comment replaces the box's text.
		if (content != null && !content.equals("")) {
			comment.setText(content);
		}
		set_all_comment = (CheckBox) findViewById(R.id.set_all_comment);
		to_comment = (Button) findViewById(R.id.to_comment);
		to_comment.setOnClickListener(this);
		super.initGUI();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.to_comment:
			checkComment();
			break;
		case R.id.button_left:
			backPre();
			break;
		default:
			break;
		}
	}

	private void checkComment() {
		// This local shadows the content field, so the fetched comment is kept apart from what is
		// typed now.
		String content = comment.getText().toString();
		if (content.equals("")) {
			Toast.makeText(CommodityEvaluationActivity.this, "您还没给出评论的内容", Toast.LENGTH_SHORT)
					.show();
		} else {
			// When ticked, the same text is posted for every product in the order, one task each:
			// a cart of three products starts three tasks, with three dialogs and three toasts.
			boolean isTeam = set_all_comment.isChecked();
			if (isTeam) {
				Product[] products = order.cart;
				for (int i = 0; i < products.length; i++) {
					new DataAsyncTask(this, content, products[i].id).execute();
				}
			} else {
				new DataAsyncTask(this, content, product.id).execute();
			}
		}
	}

	/**
	 * Posts content as the comment for product id; doInBackground leaves the reply in jsonStr and
	 * returns null, or returns the exception text on failure.
	 */
	public class DataAsyncTask extends AsyncTask<Integer, Integer, Object> {

		private Context context;
		private Dialog loading;
		private String content;
		private int id, statuscode;
		private String message, jsonStr;

		public DataAsyncTask(Context context, String content, int id) {
			this.context = context;
			this.content = content;
			this.id = id;
		}

		@Override
		protected Object doInBackground(Integer... params) {
			try {
				jsonStr = user.comment(id, content);
			} catch (IOException e) {
				e.printStackTrace();
				return e.toString();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			loading = new Loading(context);
			loading.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {
			loading.dismiss();
			// A failed post has no reply: its error is shown instead.
			if (result != null) {
				Toast.makeText(context, (String) result, Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				// The reply is expected to be one JSON object; only its message is shown.
				JsonReader reader = new JsonReader(new StringReader(jsonStr));
				reader.beginObject();
				while (reader.hasNext()) {
					String tagName = reader.nextName();
					if (tagName.equals("message")) {
						message = reader.nextString();
					} else if (tagName.equals("statuscode")) {
						statuscode = reader.nextInt();
					} else {
						// Unknown fields are skipped so the reader stays in step with the object.
						reader.skipValue();
					}
				}
				reader.endObject();
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Fetches the saved comment for product id; the reply's comment field becomes the activity's
	 * content before the screen is built.
	 */
	public class GetComment extends AsyncTask<Integer, Integer, Object> {

		private Context context;
		private Dialog loading;
		private int id;
		private String jsonStr;

		public GetComment(Context context, int id) {
			this.context = context;
			this.id = id;
		}

		@Override
		protected Object doInBackground(Integer... params) {
			try {
				jsonStr = user.getComment(id);
			} catch (IOException e) {
				e.printStackTrace();
				return e.toString();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			loading = new Loading(context);
			loading.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {
			loading.dismiss();
			// A failed fetch is shown, and the screen, with no saved comment to build from, ends.
			if (result != null) {
				Toast.makeText(context, (String) result, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			Log.i("miqi", jsonStr);
			try {
				JsonReader reader = new JsonReader(new StringReader(jsonStr));
				reader.beginObject();
				while (reader.hasNext()) {
					String tagName = reader.nextName();
					// Only the comment field is taken; any other field is skipped.
					if (tagName.equals("comment")) {
						content = reader.nextString() ;
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Runs even when parsing fails with an IOException, so the screen is built with
			// whatever content was read, or none.
			initGUI();
			super.onPostExecute(result);
		}
	}
}
