package com.lanvelin.reservecar.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanvelin.reservecar.ActivityStack;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.net.ApiUrls;
import com.lanvelin.reservecar.net.HttpHelper;
import com.lanvelin.reservecar.util.ImHelper;
import com.lanvelin.reservecar.widget.ConfirmDialog;
import com.lanvelin.reservecar.widget.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class BaseActivity extends FragmentActivity {

	public static ConfirmDialog sharedDialog = null;

	private View contentView;

	private boolean created = true;

	private boolean interceptBack = true;
	
	private List<ConfirmDialog> dialogs = new ArrayList<ConfirmDialog>();

	public Dialog createLoadingDialog(Context context, String msg) {

		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.loading_dialog, null);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);
		ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		// 加载动画
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
				context, R.anim.loading_animation);
		// 使用ImageView显示动画
		spaceshipImage.startAnimation(hyperspaceJumpAnimation);
		tipTextView.setText(msg);// 设置加载信息
		Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
		loadingDialog.setCancelable(false); // 不可以用“返回键”取消
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局
		return loadingDialog;
	}

	public Dialog loadingDialog = null;

	public void showLoading(Context context, String msg) {
		if (loadingDialog == null || !loadingDialog.isShowing()) {
			if (TextUtils.isEmpty(msg))
				msg = "加载中，请稍候……";
			loadingDialog = createLoadingDialog(context, msg);
			loadingDialog.show();
		}
	}

	public void dismissLoading() {
		if (loadingDialog != null) {
			if (loadingDialog.isShowing())
				loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	public void showMessageDialog(Context context, CharSequence title,
			CharSequence message) {

		if (sharedDialog == null) {
			sharedDialog = new ConfirmDialog(context, title, message);
		} else {
			sharedDialog.dismiss();
			sharedDialog = new ConfirmDialog(context, title, message);
		}
	}

	private AMapLocationClient locationClient = null;
	private AMapLocationListener locationListener = new AMapLocationListener() {

		@Override
		public void onLocationChanged(AMapLocation location) {
			System.out.println("baseLocationListener----------------"
					+ "onLocationChanged");
			if (location != null) {
				if (location.getErrorCode() == 0) {
					ImHelper helper = new ImHelper(getApplicationContext());
					helper.putString("CITYCODE", location.getCityCode());
					helper.putString("ADCODE", location.getAdCode());
					helper.putString("LOGIN_LAT", String.valueOf(location.getLatitude()));
					helper.putString("LOGIN_LNG", String.valueOf(location.getLongitude()));
					helper.putString(
							"ADDRESS",
							location.getDistrict() + location.getStreet()
									+ location.getStreetNum());
				} else {
					ImHelper helper = new ImHelper(getApplicationContext());
					helper.putString("CITYCODE", "0");
					helper.putString("ADCODE", "0");
					helper.putString("LOGIN_LAT", "0");
					helper.putString("LOGIN_LNG", "0");
					helper.putString("ADDRESS", "");
				}
			}
		}
	};
	private AMapLocationClientOption locationOption = null;

	private void startLocation() {
		if (locationClient == null) {
			// 初始化定位
			locationClient = new AMapLocationClient(getApplicationContext());
			// 设置定位回调监听
			locationClient.setLocationListener(locationListener);

			// 初始化AMapLocationClientOption对象
			locationOption = new AMapLocationClientOption();
			// 设置定位模式为高精度模式
			locationOption
					.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			locationOption.setOnceLocationLatest(true);
			locationClient.setLocationOption(locationOption);
			locationClient.startLocation();
		}

	}

	private void stopLocation() {
		locationListener = null;
		
		locationListener = null;
		// 停止定位
		if (locationClient!=null) {
			locationClient.stopLocation();
			// 销毁定位客户端。
			locationClient.onDestroy();
		}
		
		locationClient = null;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		created = true;

		ActivityStack.getInstance().push(this);

		startLocation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.getInstance().finishActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && contentView != null) {
			contentView.onKeyDown(keyCode, event);

			if (!interceptBack) {
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void showStatusDialog(final Activity activity, String cTicker,
			final String status) {
		try {
			if (activity instanceof OrderActivity) {
				((OrderActivity) activity).loadOrderInfo("");
			} else if (activity instanceof DrivingOrderActivity) {
				((DrivingOrderActivity) activity).loadOrderStatus("");
			} else {
				for (ConfirmDialog dialog:dialogs) {
					dialog.dismiss();
				}
				
				dialogs.clear();
				
				showMessageDialog(activity, "全在用车", cTicker);
				
				dialogs.add(sharedDialog);
				sharedDialog.setButton("查看", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if ("1".equals(status) || "6".equals(status)
								|| "7".equals(status)) {
							if (!(activity instanceof OrderActivity)) {
								Intent intent = new Intent(activity,
										OrderActivity.class);

								if ("6".equals(status)) {
									intent.putExtra("userOrderType", "1");
								}
								if ("7".equals(status)) {
									intent.putExtra("userOrderType", "2");
								}

								activity.startActivity(intent);
							}
						} else if ("5".equals(status)) {

							if (!(activity instanceof DrivingOrderActivity)) {
								Intent intent = new Intent(activity,
										DrivingOrderActivity.class);
								activity.startActivity(intent);
							}
						}
					}
				});

				sharedDialog.show();

				sharedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (activity instanceof OrderActivity) {
							((OrderActivity) activity).loadOrderInfo("");
						} else if (activity instanceof DrivingOrderActivity) {
							((DrivingOrderActivity) activity)
									.loadOrderStatus("");
						}

					}
				});
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopLocation();
	}

	public int measureListHeight(XListView listView) {
		int totalHeight = 0;
		ListAdapter adapter = listView.getAdapter();
		for (int i = 0, len = adapter.getCount(); i < len; i++) {
			View listItem = adapter.getView(i, null, listView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		return totalHeight
				+ (listView.getDividerHeight() * (listView.getCount() - 1));
	}

	public boolean hasInvalidChar(String str) {
		boolean flag = false;
		for (int i = 0, len = str.length(); i < len; i++) {
			if (!isValidXmlChar(str.charAt(i))) {
				flag = true;
				break;
			}
		}

		return flag;
	}

	private boolean isValidXmlChar(char ch) {
		return ch == '\u0000' || ch == '\t' || ch == '\n' || ch == '\r'
				|| (ch >= ' ' && ch <= '\uD7FF')
				|| (ch >= '\uE000' && ch <= '\uFFFD')
				|| (ch >= 65536 && ch <= 1114111);
	}

	/**
	 * 自动登录
	 */
	public void autoLogin() {
		final ImHelper helper = new ImHelper(getApplicationContext());
		if (!"".equals(helper.getString("USERID"))
				&& !(helper.getString("USERID").length() == 0)) {
			if (!"".equals(helper.getString("PWD"))
					&& !(helper.getString("PWD").length() == 0)) {
				RequestParams params = new RequestParams();
				params.put("account", helper.getString("USERID"));
				params.put("password", helper.getString("PWD"));
				params.put("verifyRandomCode", helper.getString("VERIFYRANDOMCODE"));

				HttpHelper.getClient().post(ApiUrls.loginUrl, params,
						new TextHttpResponseHandler() {

							@Override
							public void onProgress(int bytes, int total) {
								int value = (100 * bytes) / total;
							}

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, String response) {
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, String errorString,
									Throwable throwable) {
							}
						});
			}
		}
	}

}
