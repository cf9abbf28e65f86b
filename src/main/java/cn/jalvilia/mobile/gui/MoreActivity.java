/*
 * A menu screen for the "more" section. initGUI binds a back button, a phone button and four rows
 * to this activity as their click listener, and onClick dispatches by view id. Each of the four
 * rows calls watchProductAbout with its MoreAboutActivity type constant, and that constant decides
 * which help page opens.
 */
package cn.jalvilia.mobile.gui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public final class MoreActivity extends TemplateActivity implements View.OnClickListener {
	private Button back;
	private RelativeLayout nomal_problems;
	private RelativeLayout feed_back;
	private RelativeLayout privacy_policy;
	private RelativeLayout about_app;
	private TextView head_title;
	private Button tel;
	public static final String TAG = "MoreActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_more);
		initGUI();
	}

	@Override
	public void initGUI() {
		switchTab(MYMIQI);
		back = (Button) findViewById(R.id.button_left);
		// The back label is set in code instead of coming from the layout.
		back.setText(R.string.back);
		back.setOnClickListener(this);
		nomal_problems = (RelativeLayout) findViewById(R.id.nomal_problems);
		nomal_problems.setOnClickListener(this);
		feed_back = (RelativeLayout) findViewById(R.id.feed_back);
		feed_back.setOnClickListener(this);
		privacy_policy = (RelativeLayout) findViewById(R.id.privacy_policy);
		privacy_policy.setOnClickListener(this);
		about_app = (RelativeLayout) findViewById(R.id.about_app);
		about_app.setOnClickListener(this);
		head_title = (TextView) findViewById(R.id.head_title);
		// The header text is fixed in code as "更多...".
		head_title.setText("更多...");
		tel = (Button) findViewById(R.id.tel);
		tel.setOnClickListener(this);
		super.initGUI();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_left:
			backPre();
			break;
		case R.id.tel:
			// The same number is dialed from MoreAboutActivity and MymiqiActivity.
			call("4000-123-456");
			break;
		case R.id.nomal_problems:
			watchProductAbout(MoreAboutActivity.NOMAL_PROBLEMS);
			break;
		case R.id.feed_back:
			watchProductAbout(MoreAboutActivity.FEED_BACK);
			break;
		case R.id.privacy_policy:
			watchProductAbout(MoreAboutActivity.PRIVACY_POLICY);
			break;
		case R.id.about_app:
			watchProductAbout(MoreAboutActivity.ABOUT_APP);
			break;
		}
	}

	/**
	 * Puts the type under MoreAboutActivity.TYPE_TAG. Tapping feed_back, for example, sends
	 * FEED_BACK (1), and MoreAboutActivity then fetches the feedback page.
	 */
	private void watchProductAbout(int type) {
		Bundle bundle = new Bundle();
		bundle.putInt(MoreAboutActivity.TYPE_TAG, type);
		startActivity("MoreAboutActivity",SELF,MoreAboutActivity.class,bundle);
	}
}
