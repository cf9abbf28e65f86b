/*
 * Password-recovery screen: the send button reads the typed email, rejects an empty value with a
 * toast, and otherwise starts DataAsyncTask, which asks UserManager.findPassword for a reset off
 * the UI thread and opens the login screen once a response string comes back. The back button
 * returns to the previous screen, and the tel button dials the service number through call. The
 * email field holds the value that check read last, and the background task reads it from there,
 * so check has to run before the task is started.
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
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvilia.mobile.data.login.UserManager;

import java.io.IOException;

public class FindPasswordActivity extends TemplateActivity implements
		View.OnClickListener {

	/**
	 * The login screen passes this as the name when it starts this activity.
	 */
	public static String TAG = "FindPasswordActivity";

	private Button button_left;
	private Button button_right;
	private Button tel;
	private TextView head_title;

	private EditText emailEditText;

	// 用户输入内容
	private String email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_password);

		initGUI();
	}

	@Override
	public void initGUI() {
		switchTab(MYMIQI);

		emailEditText = (EditText) findViewById(R.id.email);

		button_left = (Button) findViewById(R.id.button_left);
		button_left.setText(R.string.back);
		button_left.setOnClickListener(this);

		button_right = (Button) findViewById(R.id.button_right);
		button_right.setText("发送");
		button_right.setOnClickListener(this);

		head_title = (TextView) findViewById(R.id.head_title);
		head_title.setText("找回密码");

		tel = (Button) findViewById(R.id.tel);
		tel.setOnClickListener(this);

		super.initGUI();
	}

	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.button_left:
			backPre();
			break;

		case R.id.button_right:
			if (check()) {
				// A task is created and run each time send is pressed while the email is
				// non-empty, so repeated taps send repeated requests.
				new DataAsyncTask(this).execute();
			}
			break;

		case R.id.tel:
			call("4000-555-010");
			break;
		}
	}

	private boolean check() {
		// The do/while(false) block lets each failed test break out before flag becomes true. Only
		// the empty string is rejected here, so a value made only of spaces passes.
		boolean flag = false;
		email = emailEditText.getText().toString();
		do {
			if (email.equals("")) {
				Toast.makeText(this, "邮箱不能为空", Toast.LENGTH_SHORT).show();
				break;
			}

			flag = true;
		} while (false);
		return flag;
	}

	/**
	 * Shows a loading dialog, sends the request off the UI thread, then tells the user to check
	 * mail and opens the login screen. A network failure is shown instead, and the screen stays.
	 */
	public class DataAsyncTask extends AsyncTask<Integer, String, Object> {

		private Context context;
		private Dialog loading;
		private String jsonStr;

		public DataAsyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected Object doInBackground(Integer... params) {
			try {
				jsonStr = UserManager.findPassword(email);
				Log.i("shopapp", jsonStr);
			} catch (IOException e) {
				// publishProgress hands the message to onProgressUpdate, which shows it as a toast
				// on the UI thread; jsonStr stays unset in that case.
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
			// The dialog is shown on the UI thread before doInBackground starts and is dismissed
			// first thing in onPostExecute.
			loading = new Loading(context);
			loading.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Object result) {
			loading.dismiss();
			// jsonStr stays null when the request failed
			if (jsonStr != null) {
				Toast.makeText(context, "系统已发送邮件到指定邮箱， 请登录邮箱修改密码。", Toast.LENGTH_SHORT)
						.show();
				startActivity(LoginActivity.class.getSimpleName(),
						LoginActivity.class);
			}
			super.onPostExecute(result);
		}
	}
}
