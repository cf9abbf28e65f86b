/*
 * Registration screen. onCreate loads the stored user through UserManager and wires the buttons. A
 * register click runs logicalCheck, and only on success does DataAsyncTask send the email and both
 * passwords. The task reloads the users from the reply, and onPostExecute opens MymiqiActivity
 * when the status code passes ErrorManager, or clears the users otherwise. emailStr, password1Str
 * and password2Str carry the checked input from the UI thread to the task.
 */
package cn.jalvilia.mobile.gui;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.jalvilia.mobile.data.login.User;
import cn.jalvilia.mobile.data.login.UserManager;
import cn.jalvilia.mobile.data.utility.ErrorManager;

import java.io.IOException;

/**
 * 
 * <p>
 * 注册界面
 * </p>
 */
public final class RegisterActivity extends TemplateActivity implements
		View.OnClickListener {

	public static final String TAG = "RegisterActivity";

	private Button back;

	private Button tel;

	private EditText email;

	private EditText password1;

	private EditText password2;

	private Button register;

	/**
	 * 上次登录的用户
	 */
	private User user;

	/**
	 * 用户信息
	 */
	private UserManager users;

	/**
	 * email
	 */
	private String emailStr;

	/**
	 * password1
	 */
	private String password1Str;

	/**
	 * password2
	 */
	private String password2Str;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.register);
		loadUser();
		initGUI();
	}

	/**
	 * 加载数据
	 */
	private void loadUser() {
		try {
			// An IOException is only printed, and the screen still opens.
			users = new UserManager(this);
			user = users.getUser();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void initGUI() {
		switchTab(MYMIQI);
		email = (EditText) this.findViewById(R.id.email);
		password1 = (EditText) this.findViewById(R.id.password);
		password2 = (EditText) this.findViewById(R.id.password2);
		back = (Button) this.findViewById(R.id.back);
		back.setOnClickListener(this);
		register = (Button) this.findViewById(R.id.register);
		register.setOnClickListener(this);
		tel = (Button) this.findViewById(R.id.tel);
		tel.setOnClickListener(this);
		super.initGUI();
	}

	/**
	 * 逻辑判断
	 * 
	 * @return true: 表示合法; false: 表示非法
	 */
	private boolean logicalCheck() {
		boolean isOk = false;
		// Stored in fields because DataAsyncTask sends these same strings.
		emailStr = email.getText().toString();
		password1Str = password1.getText().toString();
		password2Str = password2.getText().toString();
		// Checks run in order and only the first failure is toasted; for example, two different
		// non-empty passwords give "两次输入的密码不一致". Only empty strings are rejected, so whitespace
		// counts as input.
		if (emailStr.equals("")){
			Toast.makeText(RegisterActivity.this, "邮箱地址不能为空",Toast.LENGTH_SHORT).show();
		}else if (password1Str.equals("")){
			Toast.makeText(RegisterActivity.this, "密码不能为空",Toast.LENGTH_SHORT).show();
		}else if (password2Str.equals("")) {
			Toast.makeText(RegisterActivity.this, "密码需要重新输入一遍", Toast.LENGTH_SHORT).show();
		} else if (!password1Str.equals(password2Str)) {
			Toast.makeText(RegisterActivity.this, "两次输入的密码不一致",Toast.LENGTH_SHORT).show();
		} else {
			isOk = true;
		}
		return isOk;
	}

	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// 返回
		case R.id.back:
			this.backPre();
			break;
		// 注册
		case R.id.register:
			if(logicalCheck()){
				new DataAsyncTask(this).execute();
			}
			break;
		case R.id.tel:
			call("4000-000-000");
			break;
		}
	}

	/**
	 * 
	 * <p>
	 * 注册线程
	 * </p>
	 */
	public class DataAsyncTask extends AsyncTask<Integer, String, Object> {
		/**
		 * Remember our context so we can use it when constructing views.
		 */
		private Context context;

		private String jsonStr;

		private Dialog loading;

		public DataAsyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected Object doInBackground(Integer... params) {
			try {
				// The reply is logged, then loaded as the current user.
				jsonStr = UserManager.register(emailStr,password1Str,password2Str);
				Log.i("miqi", jsonStr);
				// Clearing first means the reply replaces whatever user was stored before.
				users.clear();
				users.loadUser(context, jsonStr);
				user = users.getUser();
			} catch (IOException e) {
				// A failed attempt counts as no user, not as the one loaded in loadUser.
				user = new User();
				// Sent through progress so the toast is shown on the UI thread.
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
		protected void onPreExecute() {
			loading = new Loading(context);
			loading.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {
			loading.dismiss();
			// The user's status code decides between opening the account screen and discarding the
			// stored data.
			if(ErrorManager.checkNetCode(context, user.statuscode)){
				Log.i("miqi","username:" + user.username + " money:"+ user.money + " message:"+user.message 
						+ " login_time:"+user.login_time + " integral:" + user.integral
						+" grade:" + user.grade + " avatar:" + user.avatar);
				startActivity(MymiqiActivity.class.getSimpleName(), SELF, MymiqiActivity.class, null);
			}else{
				users.clear();
			}
			super.onPostExecute(result);
		}

	}

}
