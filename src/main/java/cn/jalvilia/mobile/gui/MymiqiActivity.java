/*
 * Account page. getData loads the stored user through UserManager and falls back to an empty User
 * on IOException. initGUI then fills in the avatar, name, balance, grade and points and wires the
 * menu rows. A null username starts LoginActivity and returns early, leaving the later views and
 * listeners unbound. head is the avatar Bitmap and is released in onDestroy. logOut asks
 * UserManager to sign out and opens the login screen on success.
 */
package cn.jalvilia.mobile.gui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jalvilia.mobile.data.login.User;
import cn.jalvilia.mobile.data.login.UserManager;
import cn.jalvilia.mobile.data.utility.ImageFile;

import java.io.IOException;

public class MymiqiActivity extends TemplateActivity implements
		View.OnClickListener {
	private Button logout;
	private RelativeLayout order,address,myPackage,coupon;
	private Button back;
	private UserManager users;
	private ImageView avatar;
	private TextView username, integral, grade, money;
	private Button tel;
	private User user;
	/**
	 * Holds either the downloaded avatar or the bundled default image. It stays null if the
	 * download threw, which is why onDestroy checks it.
	 */
	private Bitmap head;
	public static final String TAG = "MymiqiActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_miqi);
		// getData must run first, because initGUI reads user and logOut uses users.
		getData();
		initGUI();
	}
	
	@Override
	protected void onDestroy() {
		Log.i("store", "MymiqiActivity-destroy");
		if (head != null)
			releaseBitmap(head);
		super.onDestroy();
	}

	private void getData() {
		try {
			users = new UserManager(this);
			user = users.getUser();
		} catch (IOException e) {
			// No stored user can be read: initGUI sends the user to log in, as for no username.
			user = new User();
			Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void initGUI() {
		switchTab(MYMIQI); 
		avatar = (ImageView) findViewById(R.id.avatar);
		try {
			// A null result falls back to the bundled head drawable. An IOException skips both the
			// fallback and setImageBitmap, so the avatar view keeps its layout image.
			head = ImageFile.downloadImage(this, user.avatar);
			if(head==null)
				head = BitmapFactory.decodeResource(getResources(),
						R.drawable.head);
			avatar.setImageBitmap(head); 
		} catch (IOException e) {
			e.printStackTrace();
		}
		username = (TextView) findViewById(R.id.username);
		String name=user.username;
		if(name==null) {
			// A null name stops setup here. None of the later text views or click listeners are
			// bound.
			startActivity("LoginActivity", LoginActivity.class);
			return;
		}
		// A name equal to the "e" marker is shown as empty text. Any other name is shown as
		// stored.
		if (!name.equals("e")) {
			username.setText(name);
		} else {
			username.setText("");
		}

		money = (TextView) findViewById(R.id.money);
		// The value is turned into text so it can be compared with the "e" marker. A balance of 25
		// shows as ￥25, and the marker shows ￥0.
		String moneyStr = user.money + "";
		if (!moneyStr.equals("e")) {
			money.setText("￥" + moneyStr);
		} else {
			money.setText("￥0");
		}

		grade = (TextView) findViewById(R.id.grade);
		String gradeStr = user.grade + "";
		// An empty name also opens login, but unlike the null case it does not return, so the rest
		// of the screen is still filled in.
		if(name.equals("")) {
			startActivity("LoginActivity", LoginActivity.class);
		}
		// Only "1", "2" and "3" get a label. Any other grade, including the marker, leaves the
		// grade view's text as the layout set it.
		if (!gradeStr.equals("e")) {
			if (gradeStr.equals("1")) {
				grade.setText("普通会员");
			} else if (gradeStr.equals("2")) {
				grade.setText("vip");
			} else if (gradeStr.equals("3")) {
				grade.setText("svip");
			}
		}
		
		integral = (TextView) findViewById(R.id.integral);
		String integralStr = user.integral + "";
		// The points are shown as their text, and the "e" marker is shown as 0.
		if (!integralStr.equals("e")) {
			integral.setText(integralStr);
		} else {
			integral.setText("0");
		}
		order = (RelativeLayout) findViewById(R.id.order);
		order.setOnClickListener(this);
		address = (RelativeLayout) findViewById(R.id.address);
		address.setOnClickListener(this);
		logout = (Button) findViewById(R.id.logout);
		logout.setOnClickListener(this);
		back = (Button) findViewById(R.id.back);
		back.setOnClickListener(this);
		coupon = (RelativeLayout) findViewById(R.id.coupon);
		coupon.setOnClickListener(this);
		myPackage = (RelativeLayout) findViewById(R.id.my_package);
		myPackage.setOnClickListener(this);
		tel = (Button) findViewById(R.id.tel);
		tel.setOnClickListener(this);
		super.initGUI();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			backPre();
			break;
		case R.id.tel:
			call("4000-123-456");
			break;
		case R.id.order:
			startActivity("OrderActivity", SELF, OrderActivity.class, null);
			break;
		case R.id.my_package:
			// Unlike the other rows, this uses PackageActivity.TAG and -1 in place of a literal
			// tag and SELF.
			startActivity(PackageActivity.TAG, -1, PackageActivity.class, null);
			break;
		case R.id.coupon:
			startActivity("CouponActivity", SELF, CouponActivity.class, null);
			break;
		case R.id.address:
			startActivity("AddressActivity", SELF, AddressActivity.class, null);
			break;
		case R.id.logout:
			logOut();
			break;
		}
	}

	/**
	 * If loginOut returns true, the login screen opens. If it returns false, the 注销失败 toast is
	 * shown. An IOException is only printed, and the user stays on this page.
	 */
	private void logOut() {
		try {
			if (users.loginOut()) {
				startActivity("LoginActivity", SELF, LoginActivity.class, null);
			} else {
				Toast.makeText(this, "注销失败", Toast.LENGTH_SHORT).show();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
