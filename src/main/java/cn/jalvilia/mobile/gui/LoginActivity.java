/*
 * Sign-in screen. onCreate loads the stored user through UserManager and reads the "from" extra
 * before building the form, so initGUI can prefill email and password when the stored user has
 * auto_login set. The login button runs LoginTask, which clears the manager's user, signs in off
 * the UI thread with the typed values and the remember box, and downloads the avatar when the
 * status is SUCESS. Its onPostExecute checks the status code with ErrorManager and then either
 * opens the order confirmation (from == 1) or MymiqiActivity and finishes, or clears the manager
 * again. Other rows open password recovery, registration and the more screen, and tel dials the
 * service number.
 */
package cn.jalvilia.mobile.gui;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.jalvilia.mobile.data.login.User;
import cn.jalvilia.mobile.data.login.UserManager;
import cn.jalvilia.mobile.data.utility.ErrorManager;
import cn.jalvilia.mobile.data.utility.ImageFile;

import java.io.IOException;

/**
 * 用户登录
 */
public final class LoginActivity extends TemplateActivity implements
		View.OnClickListener {

	/**
	 * String tag for Log
	 */
	public static final String TAG = "LoginActivity";

	/**
	 * Bundle key， 值为1时登陆成功后返回到订单确认界面
	 */
	public static final String FROM_ORDER_CONFIRM = "from";

	/**
	 * 决定从where 到达该界面的. 值为1时登陆成功后返回到订单确认界面
	 */
	private int from = 0;

	/**
	 * Email edittext
	 */
	private EditText email;

	/**
	 * Password edittext
	 */
	private EditText password;

	/**
	 * The sign-in button; a click starts a LoginTask.
	 */
	private Button login;

	/**
	 * 浏览
	 */
	private RelativeLayout more;

	/**
	 * 注册
	 */
	private RelativeLayout register_new;

	/**
	 * 找回密码
	 */
	private RelativeLayout find_password;

	/**
	 * 记住密码
	 */
	private CheckBox isRemenberLogin;

	/**
	 * 打电话
	 */
	private Button tel;

	/**
	 * User data information
	 */
	private User user;

	/**
	 * Multiple users in local
	 */
	private UserManager users;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		loadUser();
		initGUI();
	}

	/**
	 * Load User
	 */
	private void loadUser() {
		try {
			users = new UserManager(this);
			user = users.getUser();

			// Get bundle data
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				// getInt gives 0 when the key is missing, so without the extra a successful
				// sign-in goes to MymiqiActivity.
				from = bundle.getInt(FROM_ORDER_CONFIRM, 0);
			}

		} catch (IOException e) {
			// No saved user can be read: the form starts empty, and no sign-in can be kept.
			user = new User();
			Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Update GUI
	 */
	public void initGUI() {
		switchTab(MYMIQI);
		login = (Button) findViewById(R.id.login);
		login.setOnClickListener(this);

		email = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);

		isRemenberLogin = (CheckBox) findViewById(R.id.remember_login);
		// Both fields are filled from the stored user only when it was saved with auto_login;
		// otherwise the form is cleared.
		if (user.auto_login) {
			isRemenberLogin.setChecked(true);
			email.setText(user.email);
			password.setText(user.password);
		} else {
			isRemenberLogin.setChecked(false);
			email.setText("");
			password.setText("");
		}

		find_password = (RelativeLayout) findViewById(R.id.find_password);
		find_password.setOnClickListener(this);

		register_new = (RelativeLayout) findViewById(R.id.register_new);
		register_new.setOnClickListener(this);

		more = (RelativeLayout) findViewById(R.id.more);
		more.setOnClickListener(this);

		tel = (Button) findViewById(R.id.tel);
		tel.setOnClickListener(this);

		super.initGUI();
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tel:
			call("4000-555-010");
			break;
		case R.id.find_password:
			startActivity(FindPasswordActivity.TAG,
					FindPasswordActivity.class);
			break;

		case R.id.register_new:
			startActivity(RegisterActivity.class.getSimpleName(),
					RegisterActivity.class);
			break;
		case R.id.more:
			startActivity(MoreActivity.class.getSimpleName(), MoreActivity.class);
			break;
		case R.id.login:
			// users stays null only when the UserManager constructor threw in loadUser; then the
			// button does nothing.
			if (users != null)
				new LoginTask(this).execute();
			break;
		}
	}

	public class LoginTask extends AsyncTask<String, String, Object> {
		private Context context;
		private Dialog loading;

		public LoginTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			loading = new Loading(context);
			loading.show();
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(String... params) {
			try {
				String emailStr = email.getText().toString();
				String passwordStr = password.getText().toString();
				boolean autoLogin = isRemenberLogin.isChecked();

				// Clearing first means the getUser call after login reflects only this attempt.
				users.clear();
				users.login(emailStr, passwordStr, autoLogin);
				user = users.getUser();

				// The avatar is downloaded here, still on the background thread, and only when the
				// status code equals ErrorManager.SUCESS.
				if (user.statuscode == ErrorManager.SUCESS) {
					ImageFile.downloadImage(context, user.avatar);
				}
			} catch (IOException e) {
				// The result of this attempt, not the user loaded before it: after a failed sign-in
				// that is the cleared, empty user.
				user = users.getUser();
				publishProgress(e.toString());
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			Toast.makeText(context, values[0], Toast.LENGTH_SHORT).show();
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Object result) {
			loading.dismiss();

			// Check error and go to one place
			if (ErrorManager.checkNetCode(context, user.statuscode)) {

				Log.i("shopapp", "username:" + user.username + " money:"
						+ user.money + " message:" + user.message
						+ " login_time:" + user.login_time + " integral:"
						+ user.integral + " grade:" + user.grade + " avatar:"
						+ user.avatar);

				// A value of 1 means the user came from the order confirmation, so the screen
				// returns there after sign-in.
				if (from == 1) {
					startActivity(OrderConfirm.class.getSimpleName(), 3,
							OrderConfirm.class, null);

				} else {
					startActivity(MymiqiActivity.class.getSimpleName(), -1,
							MymiqiActivity.class, null);
				}

				// Finishing removes the login screen from the back stack once the next screen is
				// started.
				LoginActivity.this.finish();
			} else {
				// Only a status that checkNetCode accepts leaves this screen; otherwise the form
				// stays open and the manager's user is cleared again.
				users.clear();
			}
			super.onPostExecute(result);
		}
	}
}
