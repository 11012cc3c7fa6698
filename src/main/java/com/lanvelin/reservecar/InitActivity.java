/*
 * Shows a splash screen whose image pulses while location and an automatic login run, then opens
 * WelcomeActivity. onCreate starts the fade animation, a polling thread and the location client.
 * The first error-free fix stores the place in the shared AppContext and stops locating. It then
 * either marks login done, when no saved account exists, or posts the saved credentials. A
 * successful login fills AppContext with the user profile and starts DataService. The polling
 * thread watches the loginFinished and locationReady flags and sends one message to the handler,
 * which switches screens.
 */
package com.lanvelin.reservecar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanvelin.reservecar.net.ApiUrls;
import com.lanvelin.reservecar.net.HttpHelper;
import com.lanvelin.reservecar.net.JsonUtil;
import com.lanvelin.reservecar.util.DeviceUtils;
import com.lanvelin.reservecar.util.ImHelper;
import com.lanvelin.reservecar.service.DataService;
import com.lanvelin.reservecar.ui.BaseActivity;

import java.io.InputStream;
import java.util.Map;

import org.apache.http.Header;

public class InitActivity extends BaseActivity {

    private ImageView introPic;
    private AlphaAnimation fadeIn;// 渐变淡入
    private AlphaAnimation fadeOut;// 渐变淡出
    /**
     * Length in milliseconds of each half of the fade cycle, shared by both animations, so one
     * full pulse takes 4 seconds.
     */
    private final int splashDuration = 2000; // 动画持续2秒


    /**
     * Shared application object; the location and login results are written here for later
     * screens.
     */
    private AppContext appContext;

    private AMapLocationClient locationClient = null;


    /**
     * Set after a successful login, or at once when no saved account exists; read by the splash
     * timer thread.
     */
    private boolean loginFinished = false;
    /**
     * Set on the first error-free location fix. Together with loginFinished it lets the timer
     * leave after 3 seconds instead of 8.
     */
    private boolean locationReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);

        appContext = (AppContext) getApplicationContext();

        introPic = (ImageView) findViewById(R.id.init_introduce_pic);
        introPic.setImageBitmap(decodeRawBitmap(this, R.drawable.init_loading));// 减少内存溢出
        introPic.setScaleType(ImageView.ScaleType.FIT_XY);

        startIntroAnimation(); // 开始动画
        startSplashTimer();// 开始计时
        initLocationClient();
        startLocation();
    }


    /**
     * Runs on the thread that created the activity. Both message codes open WelcomeActivity and
     * finish this one; the code only records whether the flags were ready (1) or the 8-second
     * limit was hit (0).
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1){
                Intent intent = new Intent(InitActivity.this,
                        WelcomeActivity.class);
                startActivity(intent);
                finish();
            }else if(msg.what == 0){
                Intent intent = new Intent(InitActivity.this,
                        WelcomeActivity.class);
                startActivity(intent);
                finish();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 开始计时，登录和定位完成（至少3秒）或超时8秒后进入下一页
     */
    public void startSplashTimer() {
        // Wakes once a second and counts elapsed seconds. If both flags are true at second 1, it
        // still waits until sec reaches 3; if login never finishes, it leaves at sec 8.
        new Thread() {
            public void run() {
                Message message = new Message();
                int sec = 0;
                while (true) {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sec++;

                    if(loginFinished && locationReady && sec >= 3){
                        message.what = 1;
                        break;
                    }else if(sec >= 8){
                        message.what = 0;
                        break;
                    }
                }
                handler.sendMessage(message);
            }

        }.start();
    }

    /**
     * 启动动画
     **/
    public void startIntroAnimation() {
        // 渐变淡入
        fadeIn = new AlphaAnimation(0.5f, 1.0f);
        fadeIn.setDuration(splashDuration); // 持续时间
        // 渐变淡出
        fadeOut = new AlphaAnimation(1.0f, 0.5f);
        fadeOut.setDuration(splashDuration);

        // Each animation starts the other when it ends, so the image keeps alternating between
        // half and full opacity.
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                introPic.startAnimation(fadeOut);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

        // 两个动画反复
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                introPic.startAnimation(fadeIn);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

        // Starts with the fade from full to half opacity; the listeners keep the cycle going after
        // that.
        introPic.startAnimation(fadeOut);
    }

    /**
     * 读取大图，避免内存溢出
     **/
    public static Bitmap decodeRawBitmap(Context context, int BitmapId) {
        // RGB_565 uses two bytes per pixel instead of four, which halves the memory for the splash
        // image; the purgeable flags let the system reclaim the decoded pixels.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        InputStream is = context.getResources().openRawResource(BitmapId);
        return BitmapFactory.decodeStream(is, null, opt);
    }


    /**
     * Posts the saved account and password together with the location fields stored by the
     * location listener, the app version, device details and the stored verification code. Here it
     * is called only from the listener after a fix, so those location fields are filled.
     */
    public void login(String name, String password){
        RequestParams params = new RequestParams();
        params.put("account", name);
        params.put("password", password);

        params.put("adCode", appContext.getAdCode());
        params.put("cityCode", appContext.getCityCode());
        params.put("latitude", appContext.getLatitude());
        params.put("longitude", appContext.getLongitude());
        params.put("versionCode", appContext.getVersionCode());
        params.put("versionName", appContext.getVersionName());
        params.put("phoneBrand", android.os.Build.BRAND);
        params.put("phoneModel", android.os.Build.MODEL);
        params.put("phoneRelease", android.os.Build.VERSION.RELEASE);
        params.put("deviceId", DeviceUtils.getDeviceId(appContext));
        ImHelper impHelper = new ImHelper(this.getApplicationContext());
        params.put("verifyRandomCode", impHelper.getString("VERIFYRANDOMCODE"));

        HttpHelper.getClient().post(ApiUrls.loginUrl, params, new TextHttpResponseHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                int count = bytesWritten * 100 / totalSize;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // A reply of exactly 0 leaves loginFinished false, so the splash waits for the
                // 8-second limit. Any other reply is parsed as a JSON object of profile fields,
                // and missing keys give null.
                if (!"0".equals(responseString)) {
                    Map<String, String> json = JsonUtil.parseMap(responseString);
                    appContext.setName(json.get("name"));
                    appContext.setNumber(json.get("number"));
                    appContext.setUid(json.get("uid"));
                    appContext.setOpenfire(json.get("openfire"));
                    appContext.setUserType(json.get("userType"));
                    appContext.setId(json.get("id"));
                    appContext.setHomeName(json.get("homeName"));
                    appContext.setHomePoint(json.get("homePoint"));
                    appContext.setCompanyName(json.get("companyName"));
                    appContext.setCompanyPoint(json.get("companyPoint"));
                    appContext.setPinganOpen(json.get("pinganOpen"));
                    // Cleared first; when a face URL is present, loadFaceImage fills it in later
                    // on its own thread.
                    appContext.setFaceBitmap(null);

                    try {
                        // An empty value and the literal text null both count as no face URL,
                        // which is stored as an empty string.
                        if (TextUtils.isEmpty(json.get("faceUrl")) || "null".equals(json.get("faceUrl"))) {
                            appContext.setFaceUrl("");
                        } else {
                            appContext.setFaceUrl(json.get("faceUrl"));
                            loadFaceImage();
                        }
                    } catch (Exception e) {
                        appContext.setFaceUrl("");
                        e.printStackTrace();
                    }

                    try{
                        // The face field is Base64 image data. The bytes are kept only if they
                        // decode into a bitmap; bad data ends in the catch with the bytes set to
                        // null.
                        byte[] bitmapArray = Base64.decode(json.get("face"),Base64.DEFAULT);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
                        if(bitmap == null){
                            appContext.setFaceBytes(null);
                        }else{
                            appContext.setFaceBytes(bitmapArray);
                        }
                    }catch(Exception e){
                        appContext.setFaceBytes(null);
                        e.printStackTrace();
                    }

                    appContext.setSex(json.get("sex"));
                    appContext.setLogin(true);

                    Intent intent = new Intent(appContext, DataService.class);
                    startService(intent);

                    loginFinished = true;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }
        });
    }

    /**
     * Attaches locationListener; startLocation relies on locationClient, so this must run first.
     */
    private void initLocationClient() {
        locationClient = new AMapLocationClient(getApplicationContext());
        //设置定位参数
        locationClient.setLocationOption(createLocationOption());
        locationClient.setLocationListener(locationListener);
    }

    /**
     * Continuous high-accuracy locating every 2000 ms with a 5000 ms network timeout. Address
     * lookup is on, so city, province and ad code arrive with each fix.
     */
    private AMapLocationClientOption createLocationOption() {
        // 设置定位参数
        AMapLocationClientOption mOption = new AMapLocationClientOption();

        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy); // 可选，设置定位模式

        mOption.setGpsFirst(false); // 可选，设置是否gps优先
        mOption.setHttpTimeOut(5000); // 可选，设置网络请求超时时间
        mOption.setInterval(2000); // 可选，设置定位间隔
        mOption.setLocationCacheEnable(false); // 可选，设置是否使用缓存定位
        mOption.setNeedAddress(true); // 可选，设置是否返回逆地理地址信息
        mOption.setOnceLocation(false); // 可选，设置是否单次定位
        mOption.setOnceLocationLatest(false); // 可选，设置是否等待wifi刷新
        // This setter is static, so the protocol choice applies process-wide, not only to this
        // option object.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP); // 可选，
        // 设置网络请求的协议

        return mOption;
    }

    private void startLocation() {
        // 开始定位
        locationClient.setLocationOption(createLocationOption());
        locationClient.startLocation();
    }

    // 定位监听
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation loc) {
            // Fixes keep arriving because single-shot mode is off; only the first error-free one
            // is used, since it stops the client.
            if (null != loc) {
                //解析定位结果
                if (loc.getErrorCode() == 0) {
                    System.out.println("init--------------"+loc.getCityCode());
                    appContext.setCityCode(loc.getCityCode());
                    appContext.setCity(loc.getCity());
                    appContext.setProvince(loc.getProvince());
                    appContext.setAdCode(loc.getAdCode());
                    appContext.setLatitude(loc.getLatitude());
                    appContext.setLongitude(loc.getLongitude());

                    locationReady = true;
                    stopLocation();

                    ImHelper imHelper = new ImHelper(getApplicationContext());
                    // Login is attempted only when both a saved USERID and a saved PWD are
                    // non-empty. Otherwise login counts as finished with no user, and the splash
                    // can leave after 3 seconds.
                    if("".equals(imHelper.getString("USERID")) || imHelper.getString("USERID").length() == 0 ||
                            "".equals(imHelper.getString("PWD")) || imHelper.getString("PWD").length() == 0){
                        loginFinished = true;
                    }else{
                        login(imHelper.getString("USERID"), imHelper.getString("PWD"));
                    }
                } else {
                    // On an error code the client keeps running and waits for the next fix; only a
                    // log line is written. If no fix ever succeeds, locationReady stays false
                    // until the 8-second limit.
                    StringBuffer locationInfo = new StringBuffer();
                    locationInfo.append("定位失败").append("\n")
                            .append("错误码:" + loc.getErrorCode() + "\n")
                            .append("错误信息:" + loc.getErrorInfo() + "\n")
                            .append("错误描述:" + loc.getLocationDetail() + "\n");
                    System.out.println(locationInfo.toString());
                }
            } else {
                System.out.println("定位失败");
            }
        }
    };


    private void stopLocation() {
        // 停止定位
        locationClient.stopLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 销毁定位客户端
        locationClient.stopLocation();
        locationClient.onDestroy();
    }
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Downloads the face picture synchronously on a new thread, from baseUrl plus the stored face
     * path. A failed download clears the face URL, and the result, possibly null, becomes the face
     * bitmap in AppContext.
     */
    private void loadFaceImage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = imageLoader.loadImageSync(ApiUrls.baseUrl + appContext.getFaceUrl());
                if(bitmap == null){
                    appContext.setFaceUrl("");
                }
                appContext.setFaceBitmap(bitmap);
            }
        }).start();

    }
}
