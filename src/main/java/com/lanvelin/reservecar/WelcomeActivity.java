/*
 * Home screen that shows who is logged in and routes each entry button to its screen. onCreate
 * wires all ten buttons to one onClick, which dispatches on the view id. onResume re-reads login
 * state from the application context each time the screen comes back, so the greeting and the
 * login button stay in step after returning from login or settings.
 */
package com.lanvelin.reservecar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvelin.reservecar.ui.BaseActivity;
import com.lanvelin.reservecar.ui.DriverRecruitActivity;
import com.lanvelin.reservecar.ui.ExpressActivity;
import com.lanvelin.reservecar.ui.LoginActivity;
import com.lanvelin.reservecar.ui.MainActivity;
import com.lanvelin.reservecar.ui.MessageActivity;
import com.lanvelin.reservecar.ui.OrdersActivity;
import com.lanvelin.reservecar.ui.PostOrdersActivity;
import com.lanvelin.reservecar.ui.PurseActivity;
import com.lanvelin.reservecar.ui.SettingActivity;

/**
 * 首页：立即用车、预约用车，以及行程、消息、钱包、设置、寄件等入口
 */
public class WelcomeActivity extends BaseActivity implements View.OnClickListener {

	private AppContext appContext;
	private TextView userText;
	private Button loginButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		// The application object is cast to AppContext, which holds the login state, user name and
		// phone that showUser reads.
		appContext = (AppContext) getApplicationContext();

		userText = (TextView) findViewById(R.id.welcome_user_text);
		loginButton = (Button) findViewById(R.id.welcome_login_btn);
		int[] ids = { R.id.welcome_login_btn, R.id.welcome_now_btn, R.id.welcome_later_btn,
				R.id.welcome_orders_btn, R.id.welcome_message_btn, R.id.welcome_purse_btn,
				R.id.welcome_setting_btn, R.id.welcome_express_btn, R.id.welcome_post_orders_btn,
				R.id.welcome_recruit_btn };
		// Every id in the array must exist in activity_welcome, or findViewById returns null and
		// this call throws.
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only on create, so a login finished in another screen shows
		// here without restarting this one.
		showUser();
	}

	private void showUser() {
		if (appContext.isLogin()) {
			// A null or empty user name falls back to the phone number in the greeting.
			userText.setText("您好，" + (appContext.getUserName() == null || appContext.getUserName().length() == 0
					? appContext.getUserPhone() : appContext.getUserName()));
			loginButton.setVisibility(View.GONE);
		} else {
			userText.setText("您还未登录");
			loginButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.welcome_login_btn) {
			// Started for a result with request code 9; the greeting itself is refreshed by
			// onResume when this screen returns to the front.
			startActivityForResult(new Intent(this, LoginActivity.class), 9);
		} else if (id == R.id.welcome_now_btn || id == R.id.welcome_later_btn) {
			Intent intent = new Intent(this, MainActivity.class);
			// MainActivity receives 0 for the immediate-ride button and 1 for the scheduled-ride
			// button under the NOW_OR_LATER extra.
			intent.putExtra("NOW_OR_LATER", id == R.id.welcome_now_btn ? 0 : 1);
			startActivity(intent);
		} else if (id == R.id.welcome_orders_btn) {
			startActivity(new Intent(this, OrdersActivity.class));
		} else if (id == R.id.welcome_message_btn) {
			startActivity(new Intent(this, MessageActivity.class));
		} else if (id == R.id.welcome_purse_btn) {
			startActivity(new Intent(this, PurseActivity.class));
		} else if (id == R.id.welcome_setting_btn) {
			startActivity(new Intent(this, SettingActivity.class));
		} else if (id == R.id.welcome_express_btn) {
			startActivity(new Intent(this, ExpressActivity.class));
		} else if (id == R.id.welcome_post_orders_btn) {
			startActivity(new Intent(this, PostOrdersActivity.class));
		} else if (id == R.id.welcome_recruit_btn) {
			startActivity(new Intent(this, DriverRecruitActivity.class));
		}
	}
}
