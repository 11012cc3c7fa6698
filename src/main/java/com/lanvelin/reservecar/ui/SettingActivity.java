/*
 * Settings screen that routes each row to another screen and handles logout. onCreate inflates the
 * layout, finds the views and attaches one click listener per row. The login-info and common-place
 * rows first check appContext.isLogin(); when logged out they show a confirm dialog whose button
 * starts LoginActivity with request code 9, which onActivityResult matches. Logout asks for
 * confirmation, then resets the HTTP client, blanks the stored USERID and PWD values, marks the
 * app logged out, stops DataService and finishes.
 */
package com.lanvelin.reservecar.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.net.ApiUrls;
import com.lanvelin.reservecar.net.HttpHelper;
import com.lanvelin.reservecar.service.DataService;
import com.lanvelin.reservecar.util.ImHelper;
import com.lanvelin.reservecar.widget.ConfirmDialog;
import com.lanvelin.reservecar.widget.HeaderView;

/**
 * 设置界面
 *
 */
public class SettingActivity extends BaseActivity {

	private HeaderView header;

    /**
     * One clickable row per settings entry; each opens a different screen.
     */
    private LinearLayout loginInfoLayout,updPwdLayout, commonPlaceLayout, guideLayout, lawLayout,aboutLayout;
	private TextView logoutButton;

	private AppContext appContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
        // The cast throws ClassCastException if the application object is not an AppContext.
        appContext = (AppContext) getApplicationContext();
        // initViews only finds the views and sets up the header. It must run before
        // bindListeners, which uses every field it fills. stopLocation does nothing.
        initViews();
		stopLocation();

		bindListeners();
	}

	private void initViews() {

		header = (HeaderView) findViewById(R.id.setting_hearder_div);
		header.showTitle("设置");
		header.showBackButton(this);

        loginInfoLayout = (LinearLayout) findViewById(R.id.setting_login_info);

        updPwdLayout = (LinearLayout) findViewById(R.id.setting_upd_pwd);

		commonPlaceLayout = (LinearLayout) findViewById(R.id.setting_common_place);

		guideLayout = (LinearLayout) findViewById(R.id.setting_guide);

		lawLayout = (LinearLayout) findViewById(R.id.setting_law);

		aboutLayout = (LinearLayout) findViewById(R.id.setting_about);

		logoutButton = (TextView) findViewById(R.id.setting_logout_btn);
	}

	private void stopLocation() {

	}

	private void bindListeners() {


        loginInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-in users go straight to MyInfoActivity; others must confirm before being
                // sent to the login screen.
                if (!appContext.isLogin()) { //未登录
                    ConfirmDialog dialog = new ConfirmDialog(SettingActivity.this, "全在用车", "请先登录");
                    dialog.setPositiveButton("登录",new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
                            // Request code 9 is the value onActivityResult switches on; both login
                            // prompts use it.
                            startActivityForResult(intent,  9);
                        }
                    });
                    dialog.show();
                } else { //已登录
                    Intent intent = new Intent(SettingActivity.this, MyInfoActivity.class);
                    startActivity(intent);
                }
            }
        });

        updPwdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This row opens the password screen without checking the login state.
                startActivity(new Intent(SettingActivity.this, UpdPasswordActivity.class));
            }
        });

        guideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, FAQActivity.class);
                startActivity(intent);
            }
        });

        commonPlaceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same login gate as the login-info row, but the target is CommonPlaceActivity.
                if (!appContext.isLogin()) { //未登录
                    ConfirmDialog dialog = new ConfirmDialog(SettingActivity.this, "全在用车", "请先登录");
                    dialog.setPositiveButton("登录",new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
                            startActivityForResult(intent,  9);
                        }
                    });
                    dialog.show();
                } else { //已登录
                    Intent intent = new Intent(SettingActivity.this, CommonPlaceActivity.class);
                    startActivity(intent);
                }
			}
		});

        lawLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, ProtocolActivity.class);
                // ProtocolActivity receives the page title and the URL to show as extras named
                // "title" and "url".
                intent.putExtra("title", "法律条款");
                intent.putExtra("url", ApiUrls.protocolPageUrl);
                startActivity(intent);
            }
        });
        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The about row opens the software update screen.
                Intent intent = new Intent(SettingActivity.this, UpdateAppActivity.class);
                startActivity(intent);
            }
        });


		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ConfirmDialog dialog = new ConfirmDialog(SettingActivity.this,
						"全在用车", "您确定要退出登录么");
				dialog.setPositiveButton("确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Logout runs only after the user confirms in the dialog; the HTTP client
						// is reset before the stored values are touched.
						HttpHelper.resetClient();
						ImHelper shared = new ImHelper(getApplicationContext());
						// The stored USERID and PWD entries are overwritten with empty strings
						// rather than removed.
						shared.putString("USERID", "");
						shared.putString("PWD", "");
						appContext.setLogin(false);
						// The intent targets DataService using the application context, and
						// stopService ends that service.
						Intent intent = new Intent(appContext,
								DataService.class);
						stopService(intent);
						// Finishing returns to whichever screen opened the settings page.
						SettingActivity.this.finish();
					}
				});
				dialog.setNegativeButton("取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				});
				dialog.show();
			}
		});
	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 9, from either login prompt, is handled; other request codes fall
        // through the switch.
        switch (requestCode) {
            case 9: //登录
                if (resultCode == RESULT_OK) {
                    if (appContext.isLogin()) {
                    }
                }
                break;
        }

    }
}
