/*
 * Application subclass that keeps the signed-in user's profile, home and company addresses, avatar
 * and located city in memory for the life of the process, along with a few device helpers.
 * onCreate sets up the image loader and registers a notice receiver once per process. Many fields
 * have several getters or setters under different names that read or write the same field, so the
 * latest write through any of them wins. Nothing here is saved to storage, so every value starts
 * out empty when the process is recreated.
 */
package com.lanvelin.reservecar;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.lanvelin.reservecar.util.Contact;
import com.lanvelin.reservecar.util.DeviceUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局应用程序类：保存登录用户、定位城市等全局信息
 */
public class AppContext extends Application {

	/**
	 * Both flags are false until a caller sets them; isLogin and isLoggedIn read the same field.
	 */
	private boolean login = false;
	private boolean connected = false;
	private String userName;
	private String number;
	private String uid;
	private String openfire;
	private String userType;
	private String id;
	private String homeName;
	private String homePoint;
	private String homeCity;
	private String companyName;
	private String companyPoint;
	private String companyCity;
	private String pinganOpen;
	private String faceUrl;
	/**
	 * The avatar is held both as a Bitmap and as raw bytes; setFaceBitmap and setFaceBytes or
	 * setFaceData set them separately.
	 */
	private Bitmap faceBitmap;
	private byte[] faceBytes;
	private String sex;
	private String cityCode;
	private String city;
	private String province;
	private String adCode;
	/**
	 * Coordinates default to 0.0 until they are set, which looks the same as a real position at
	 * 0,0.
	 */
	private double latitude;
	private double longitude;

	@Override
	public void onCreate() {
		super.onCreate();
		// ImageLoader must be initialized before any image is shown; Application.onCreate runs
		// before any activity, so images can be loaded from the first screen.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		com.lanvelin.reservecar.service.NoticeReceiver.register(this);
	}

	public boolean isLogin() {
		return login;
	}

	public boolean isLoggedIn() {
		return login;
	}

	public void setLogin(boolean login) {
		this.login = login;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * setName and setUserName both write userName.
	 */
	public void setName(String name) {
		this.userName = name;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/** 手机号（登录账号） */
	public String getUserPhone() {
		return number;
	}

	public String getMobileNo() {
		return number;
	}

	public String getCustomerId() {
		return number;
	}

	/**
	 * setNumber and setUserId both write number, which getUserPhone, getMobileNo and getCustomerId
	 * all return.
	 */
	public void setNumber(String number) {
		this.number = number;
	}

	public void setUserId(String userId) {
		this.number = userId;
	}

	/**
	 * setUid and setUserGuid both write uid, which getLoginPassword returns.
	 */
	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setUserGuid(String userGuid) {
		this.uid = userGuid;
	}

	/** openfire 账号 */
	public String getOpenfireUid() {
		return openfire;
	}

	/**
	 * getOpenfireUid, getCurrentAccount and getLoginName all return the same field, set by
	 * setOpenfire.
	 */
	public String getCurrentAccount() {
		return openfire;
	}

	public String getLoginName() {
		return openfire;
	}

	public void setOpenfire(String openfire) {
		this.openfire = openfire;
	}

	/** openfire 密码 */
	public String getLoginPassword() {
		return uid;
	}

	public void setUserType(String userType) {
		this.userType = userType;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Shares the id field with setId.
	 */
	public void setConversationId(String id) {
		this.id = id;
	}

	public String getHomeAddressName() {
		return homeName;
	}

	public void setHomeName(String homeName) {
		this.homeName = homeName;
	}

	public void setHomeAddressName(String homeName) {
		this.homeName = homeName;
	}

	public String getHomeAddressPoint() {
		return homePoint;
	}

	public void setHomePoint(String homePoint) {
		this.homePoint = homePoint;
	}

	public void setHomeAddressPoint(String homePoint) {
		this.homePoint = homePoint;
	}

	public void setHomeCity(String homeCity) {
		this.homeCity = homeCity;
	}

	public void setHomeAddressCity(String homeCity) {
		this.homeCity = homeCity;
	}

	public String getCompanyAddressName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public void setCompanyAddressName(String companyName) {
		this.companyName = companyName;
	}

	public String getCompanyAddressPoint() {
		return companyPoint;
	}

	public void setCompanyPoint(String companyPoint) {
		this.companyPoint = companyPoint;
	}

	public void setCompanyAddressPoint(String companyPoint) {
		this.companyPoint = companyPoint;
	}

	public void setCompanyCity(String companyCity) {
		this.companyCity = companyCity;
	}

	public void setCompanyAddressCity(String companyCity) {
		this.companyCity = companyCity;
	}

	/** 平安（臻享）钱包是否开通 */
	public String getPingAnFlag() {
		return pinganOpen;
	}

	public void setPinganOpen(String pinganOpen) {
		this.pinganOpen = pinganOpen;
	}

	public String getFaceUrl() {
		return faceUrl;
	}

	public void setFaceUrl(String faceUrl) {
		this.faceUrl = faceUrl;
	}

	public Bitmap getAvatarBitmap() {
		return faceBitmap;
	}

	public void setFaceBitmap(Bitmap faceBitmap) {
		this.faceBitmap = faceBitmap;
	}

	public byte[] getAvatarBytes() {
		return faceBytes;
	}

	public void setFaceBytes(byte[] faceBytes) {
		this.faceBytes = faceBytes;
	}

	public void setFaceData(byte[] faceBytes) {
		this.faceBytes = faceBytes;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getCityCode() {
		return cityCode;
	}

	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}

	public String getCityName() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getProvinceName() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public void setProvinceName(String province) {
		this.province = province;
	}

	public String getAdCode() {
		return adCode;
	}

	public void setAdCode(String adCode) {
		this.adCode = adCode;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getVersionCode() {
		return DeviceUtils.getAppVersionCode(this);
	}

	/**
	 * Maps a null version name to the empty string so callers need no null check.
	 */
	public String getVersionName() {
		String name = DeviceUtils.getAppVersionName(this);
		return name == null ? "" : name;
	}

	/** 网络是否可用 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		// Unlike HFNetworkUtils, this counts a network that is still connecting as connected.
		return ni != null && ni.isConnectedOrConnecting();
	}

	/** 读取手机通讯录，按排序键的首字母分组 */
	public List<Contact> getContactList() {
		// Builds one Contact per phone row, ordered by the sort_key column, so a contact with two
		// numbers appears twice; the query needs READ_CONTACTS and throws SecurityException
		// without it.
		List<Contact> list = new ArrayList<Contact>();
		ContentResolver resolver = getContentResolver();
		Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.NUMBER, "sort_key" },
				null, null, "sort_key");
		// query can return null, for example when the provider is unavailable; in that case an
		// empty list is returned.
		if (cursor == null) {
			return list;
		}
		try {
			while (cursor.moveToNext()) {
				Contact contact = new Contact();
				contact.setName(cursor.getString(0));
				// Spaces and hyphens are stripped, so "12-34 56" becomes "123456"; a null number
				// becomes the empty string.
				contact.setNumber(cursor.getString(1) == null ? "" : cursor.getString(1).replace(" ", "").replace("-", ""));
				String sortKey = cursor.getString(2);
				// When sort_key is empty, the display name is used instead, or the empty string if
				// that is null too.
				if (TextUtils.isEmpty(sortKey)) {
					sortKey = contact.getName() == null ? "" : contact.getName();
				}
				contact.setSortKey(sortKey);
				// Only the first character picks the group: a sort key of "apple" gives "A", while
				// a digit, another non-Latin character or an empty key gives "#".
				String letter = sortKey.length() > 0 ? sortKey.substring(0, 1).toUpperCase() : "#";
				contact.setSortLetter(letter.matches("[A-Z]") ? letter : "#");
				list.add(contact);
			}
		} finally {
			// Closed in finally so the cursor is released even if reading a row throws.
			cursor.close();
		}
		return list;
	}
}
