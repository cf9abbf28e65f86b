/*
 * Coupon entry screen in the shopping tab. The user types a key and password, or picks a coupon
 * from CouponActivity. Checking requires a login and two non-blank fields, then CheckCouponTask
 * sends them with the cart through UserManager.checkCoupon and parses statuscode, message and
 * avail from the reply. id, password, avail and checked are shared by the task, the picker result
 * and the back handler, which returns them to the caller with RETURN_CODE.
 */
package cn.jalvilia.mobile.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvilia.mobile.data.JsonCart;
import cn.jalvilia.mobile.data.login.UserManager;
import cn.jalvilia.mobile.data.utility.ErrorManager;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;

public class SetCouponActivity extends TemplateActivity implements
		View.OnClickListener {
	public static final String TAG = "SetCouponActivity";

	/**
	 * 优惠卷密码
	 */
	public static final String REUTRN_TAG_COUPONPASSWORD = "couponpassword";

	/**
	 * 优惠卷卡号
	 */
	public static final String RETURN_TAG_COUPONKEY = "couponkey";

	/**
	 * 优惠卷数值
	 */
	public static final String RETURN_TAG_COUPONMONEY = "couponmoney";

	/**
	 * 返回事件代码
	 */
	public static final int RETURN_CODE = 105;

	private Button back;

	private Button help;

	private TextView couponHint;

	private EditText couponId;

	private EditText couponPassword;

	private Button checkCoupon;

	/**
	 * 用户
	 */
	private UserManager userManager;

	/**
	 * 购物活动
	 */
	private JsonCart cart;

	/**
	 * 返回的优惠卷数值
	 */
	private float avail = 0;

	/**
	 * 优惠卷KEY
	 */
	private String id;

	/**
	 * 优惠卷密码
	 */
	private String password;

	/**
	 * 是否已确认过
	 */
	private boolean checked = false;

	/*
	 * 已使用的优惠卷
	 */
	private RelativeLayout select_coupon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.set_coupon);
		this.initGUI();
		// The views exist before the cart and user manager are loaded.
		this.initData();
	}

	/**
	 * 加载数据
	 */
	private void initData() {
		try {
			cart = new JsonCart(this);
			userManager = new UserManager(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void initGUI() {
		switchTab(SHOPPING);
		back = (Button) this.findViewById(R.id.back);
		back.setOnClickListener(this);
		help = (Button) this.findViewById(R.id.help);
		help.setOnClickListener(this);
		couponId = (EditText) this.findViewById(R.id.coupon_id);
		couponPassword = (EditText) this.findViewById(R.id.coupon_password);
		checkCoupon = (Button) this.findViewById(R.id.check_coupon);
		checkCoupon.setOnClickListener(this);
		couponHint = (TextView) this.findViewById(R.id.coupon_hint);
		couponHint.setText("");
		select_coupon = (RelativeLayout) this.findViewById(R.id.select_coupon);
		select_coupon.setOnClickListener(this);
		super.initGUI();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// 点击返回键
		case R.id.back:
			// Only after a successful check does the result carry the entered key, password and
			// amount. Otherwise the user is asked, and "是" returns empty strings and 0.
			if (checked) {
				Intent intent = new Intent();
				intent.putExtra(RETURN_TAG_COUPONKEY, id);
				intent.putExtra(REUTRN_TAG_COUPONPASSWORD, password);
				intent.putExtra(RETURN_TAG_COUPONMONEY, avail);
				setResult(RETURN_CODE, intent);
				finish();
			} else {
				AlertDialog.Builder build = new AlertDialog.Builder(
						SetCouponActivity.this).setTitle("提示");
				build.setMessage("优惠卷还未验证，是否直接返回？");
				build.setPositiveButton("是",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent intent = new Intent();
								intent.putExtra(RETURN_TAG_COUPONKEY, "");
								intent.putExtra(REUTRN_TAG_COUPONPASSWORD, "");
								// Sent as 0f so the extra stays a float, like the checked amount.
								intent.putExtra(RETURN_TAG_COUPONMONEY, 0f);
								setResult(RETURN_CODE, intent);
								finish();
							}
						}).setNegativeButton("否",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).create().show();
			}
			break;
		// 点击帮助按钮
		case R.id.help:
			new CouponHelpDialog(this, R.style.coupon_help_dialog).show();
			break;

		// 确认使用优惠卷
		case R.id.check_coupon:
			if (!this.userManager.isLogin()) {
				// The login screen is started instead of the check.
				startActivity(LoginActivity.class.getSimpleName(), MYMIQI, LoginActivity.class,null);
				break;
			}
			if(couponId.getText().toString().trim().equals("") || couponPassword.getText().toString().trim().equals("")) {
				Toast.makeText(this, "请输入优惠券号和密码", Toast.LENGTH_SHORT).show();
			} else {
				new CheckCouponTask(this).execute();
			}
			
			break;
		
		// 已使用优惠券
		case R.id.select_coupon:
			Intent intent = new Intent(SetCouponActivity.this,CouponActivity.class);
			intent.putExtra("CouponActivity", CouponActivity.TYPE_CHOOSE);
			// Request code 10 is the one onActivityResult matches.
			startActivityForResult(intent, 10);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data is null when the picker closes without a result, and such returns are ignored.
		Bundle bundle = data != null ? data.getExtras() : null;
		if (requestCode == 10) {
			if (resultCode == CouponActivity.RETURN_CODE){
				if (bundle != null){
					// A picked coupon fills the fields and amount but leaves checked alone, so it
					// still needs a check.
					id = bundle.getString(RETURN_TAG_COUPONKEY);
					password = bundle.getString(REUTRN_TAG_COUPONPASSWORD);
					avail = bundle.getFloat(RETURN_TAG_COUPONMONEY);
					couponId.setText(id);
					couponPassword.setText(password);
				}
			}
		}
	}

	/**
	 * 检测优惠卷
	 */
	private String check() {
		// Stays empty if the request throws, and the task's parse then fails and keeps its
		// defaults.
		String jsonStr = "";
		// 卡号
		id = couponId.getText().toString().trim();
		// 密码
		password = couponPassword.getText().toString().trim();
		try {
			jsonStr = userManager.checkCoupon(id, password, cart);
			Log.i("miqi", jsonStr);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return jsonStr;
	}

	/**
	 * 
	 * <p>
	 * 检测优惠卷使用有效性
	 * </p>
	 */
	public class CheckCouponTask extends AsyncTask<String, Integer, Object> {

		/**
		 * 读取状态码
		 */
		private int stateCode;

		private String message;

		/**
		 * Remember our context so we can use it when constructing views.
		 */
		private Context context;

		private Dialog loading;

		/**
		 * Default construct
		 */
		public CheckCouponTask(Context context) {
			this.context = context;
			// Reset so an amount from an earlier check never carries into this one.
			avail = 0;
		}

		@Override
		protected Object doInBackground(String... params) {
			String jsonStr = check();
			JsonReader reader = new JsonReader(new StringReader(jsonStr));
			try {
				reader.beginObject();
				// Only statuscode, message and avail are read. A null message or avail is skipped,
				// so {"avail":null} leaves avail at 0.
				while (reader.hasNext()) {
					String tagName = reader.nextName();
					if (tagName.equals("statuscode")) {
						stateCode = reader.nextInt();
					} else if (tagName.equals("message") && reader.peek() != JsonToken.NULL) {
						message = reader.nextString();
					} else if (tagName.equals("avail") && reader.peek() != JsonToken.NULL) {
						avail = (float) reader.nextDouble();
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			loading.dismiss();
			if (ErrorManager.checkNetCode(context, stateCode)) {
				// A zero amount still counts as checked; only the hint is left unchanged.
				if (avail != 0){
					couponHint.setText("优惠券验证成功, 可抵价" + String.format("%.1f", avail) + "元");
				}
				checked = true;
			} else {
				// A rejected coupon is not checked, so back asks before returning without it.
				checked = false;
				// message is whatever the last reply set, and it may be null if none was sent.
				couponHint.setText(message);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			loading = new Loading(context);
			loading.show();
			super.onPreExecute();
		}

	}
}
