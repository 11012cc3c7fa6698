/*
 * Lets the signed-in user view and edit their name, sex and avatar. On create it posts to the
 * my-info endpoint and fills the form. The avatar comes from a server image path loaded on a
 * worker thread, else from a Base64 string, else a default drawable. Tapping the avatar offers
 * camera or gallery; either result goes through the system crop activity, whose bitmap is
 * compressed into header.jpg and kept in faceFile. Saving checks sex and name, uploads faceFile
 * first when present (its returned imgPath becomes faceUrl), then posts the edit and copies the
 * new values into AppContext before finishing.
 */
package com.lanvelin.reservecar.ui;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.net.ApiUrls;
import com.lanvelin.reservecar.net.HttpHelper;
import com.lanvelin.reservecar.net.JsonUtil;
import com.lanvelin.reservecar.util.FileStorage;
import com.lanvelin.reservecar.util.PermissionHelper;
import com.lanvelin.reservecar.util.ToastUtils;
import com.lanvelin.reservecar.widget.CircleImageView;
import com.lanvelin.reservecar.widget.HeaderView;
import com.lanvelin.reservecar.widget.ListDialog;
import com.lanvelin.reservecar.widget.image.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * 编辑用户信息
 *
 */
public class MyInfoActivity extends BaseActivity {
    /**
     * Application-wide state: this screen reads the user phone from it and writes name, sex, face
     * bytes, face URL and face bitmap into it for other screens.
     */
    private AppContext appContext;

    private HeaderView headerView;
    EditText nameInput;
    Button okButton;

    TextView accountView;
    CircleImageView faceView;
    RadioGroup sexGroup;
    RadioButton maleRadio, femaleRadio;

    /**
     * Set only by the crop result in onActivityResult; saveInfo uploads it only when the file
     * exists with nonzero length, otherwise the edit is sent without a new image.
     */
    private File faceFile; // 用户上传的头像文件
    private Bitmap faceBitmap; // 从网络加载的头像图像
    /**
     * Compressed JPEG bytes written by saveBitmapToFile; stays null until a cropped face has been
     * saved.
     */
    byte[] faceBytes = null;
    /**
     * Server code "1" for male or "2" for female; filled by loadMyInfo and overwritten in saveInfo
     * from the checked radio button.
     */
    String sex = "";
    /**
     * Kept from loadMyInfo so showFaceFromBase64 can fall back to it when the URL image fails to
     * load.
     */
    private String faceBase64 = "";// 用户头像图片
    /**
     * Relative path appended to ApiUrls.baseUrl for loading; set by loadMyInfo or a successful
     * upload, and sent to the edit endpoint only when nonempty and not equal to baseUrl.
     */
    private String faceUrl = "";// 用户头像图片地址

    /**
     * loadImageSync blocks, so this loader is only used from the worker threads started below.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myinfo);
        appContext = (AppContext) getApplicationContext();
        // initViews must run before loadMyInfo. It binds nameInput, accountView, faceView
        // and the radio buttons that loadMyInfo's response handler writes into.
        initViews();
        loadMyInfo();
    }

    /**
     * Binds the views and wires two click handlers: the OK button runs saveInfo, and the avatar
     * opens a two-item choice dialog.
     */
    public void initViews() {

        headerView = (HeaderView) findViewById(R.id.myinfo_hearder_div);
        headerView.showBackButton(this);
        headerView.showTitle("个人信息");

        nameInput = (EditText) findViewById(R.id.myinfo_name);
        okButton = (Button) findViewById(R.id.myinfo_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveInfo();
            }
        });

        accountView = (TextView) findViewById(R.id.myinfo_account);
        faceView = (CircleImageView) findViewById(R.id.myinfo_face);
        faceView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final ListDialog dialog = new ListDialog(MyInfoActivity.this,
                        "选择头像", "请选选取方式");
                final List<Map<String, String>> items = new ArrayList<Map<String, String>>();
                Map<String, String> item1 = new HashMap<String, String>();
                item1.put("id", "拍照");
                item1.put("value", "拍照");
                Map<String, String> item2 = new HashMap<String, String>();
                item2.put("id", "从相册中选取");
                item2.put("value", "从相册中选取");
                // The add order fixes the positions read in onItemClick: 0 is camera, 1 is
                // gallery; the id and value strings are only displayed.
                items.add(item1);
                items.add(item2);

                dialog.setData(items);
                dialog.setItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        Map<String, String> map = items.get(position);
                        // 调用摄像头
                        if (position == 0) {
                            requestCameraPermission();
                        } else if (position == 1) {
                            pickFromGallery();
                        }

                    }

                });

                dialog.show();
            }
        });
        // saveInfo compares the group's checked id against these two radio ids to build the sex
        // code.
        sexGroup = (RadioGroup) findViewById(R.id.myinfo_sex_group);
        maleRadio = (RadioButton) findViewById(R.id.myinfo_sex_nan);
        femaleRadio = (RadioButton) findViewById(R.id.myinfo_sex_nv);

    }

    /**
     * The capture intent is started only from cameraCallback.onGranted, which fires once
     * onRequestPermissionsResult hands the result to PermissionHelper.
     */
    private void requestCameraPermission() {
        String[] permission = new String[]{Manifest.permission.CAMERA};
        PermissionHelper.getInstance().requestPermissions(this, permission, cameraCallback);
    }

    /**
     * On grant, points the camera at header.jpg in the image directory via EXTRA_OUTPUT and uses
     * request code 1001; if the directory is not usable nothing is launched. A denial does
     * nothing.
     */
    PermissionHelper.PermissionCallback cameraCallback = new PermissionHelper.PermissionCallback() {
        @Override
        public void onGranted() {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // 目录可用时才启动相机并指定输出文件
            if (ImageUtils.isDirUsable(FileStorage.getImageDir())) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(new File(FileStorage.getImageDir(), "header.jpg")));
                startActivityForResult(intent, 1001);
            }
        }

        @Override
        public void onDenied() {

        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets PermissionHelper match the request and call cameraCallback.
        PermissionHelper.getInstance().onPermissionsResult(MyInfoActivity.this, requestCode, permissions, grantResults);
    }

    /**
     * 系统相册选取图片
     */
    private void pickFromGallery() {
        // The picked image comes back under request code 1002 and goes to handleImageResult as a
        // gallery result.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setType("image/*");
        startActivityForResult(intent, 1002);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 1001 camera, 1002 gallery, 124 crop. A result other than RESULT_OK is
        // ignored for all three, so cancelling any step leaves faceFile and the shown face
        // unchanged.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            handleImageResult(false, data);
        } else if (requestCode == 1002 && resultCode == RESULT_OK) {
            // 处理系统相册返回
            handleImageResult(true, data);
        } else if (requestCode == 124 && resultCode == RESULT_OK) {
            // 取得裁剪后的图片  
            Bundle extras = data.getExtras();
            if (extras != null) {
                // cropImage asked for return-data, so the cropped 180x180 bitmap arrives inline
                // under the "data" extra rather than as a file.
                Bitmap bitmap = extras.getParcelable("data");
                faceView.setImageBitmap(bitmap);
                // Overwrites the same header.jpg the camera wrote; if saving fails faceFile
                // becomes null and saveInfo skips the upload.
                faceFile = saveBitmapToFile(bitmap);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 处理返回数据
     *
     * @param fromSystemGallery 是否是从系统相册中返回
     * @param data              Intent 中的data数据
     */
    private void handleImageResult(boolean fromSystemGallery, Intent data) {
        // A gallery result always goes to handlePickedImage, and so does a camera result with
        // a data URI. Without one, the camera wrote to header.jpg, the EXTRA_OUTPUT file set
        // in cameraCallback.
        if (fromSystemGallery) {
            handlePickedImage(data);
        } else if (data != null && data.getData() != null) {
            handlePickedImage(data);
        } else {
            // 照相机程序返回的,再次调用图片剪辑程序去修剪图片
            String path = FileStorage.getImageDir() + "/header.jpg";
            Log.i("TAG", "**&&" + path);
            // Substring from the first dot in the whole path; when the only dot is in header.jpg
            // this yields ".jpg", which must pass isImageSuffix before cropping starts.
            String filenameExt = path.substring(path.indexOf("."), path.length());
            if (ImageUtils.isImageSuffix(filenameExt)) {
                cropImage(Uri.fromFile(new File(path)));
            }
        }
    }

    /**
     * Multipart post of the image as imgFile with the user's phone as userId. Any server response
     * leads to updateUserInfo, but faceUrl changes only when error is "0" and imgPath is nonempty,
     * so a rejected upload still saves name and sex with the earlier faceUrl. A network failure
     * only shows a toast and saves nothing.
     */
    private void uploadFace(File face) {
        if (face != null && face.exists() && face.length() > 0) {
            try {
                RequestParams params = new RequestParams();
                // Putting a File can throw FileNotFoundException, caught below; then no request is
                // sent and no message is shown.
                params.put("imgFile", face);
                params.put("userId", appContext.getUserPhone());
                HttpHelper.getClient().post(ApiUrls.uploadImgUrl,
                        params, new TextHttpResponseHandler() {

                            @Override
                            public void onProgress(int bytesWritten,
                                          int totalSize) {
                                int count = bytesWritten * 100 / totalSize;
                            }

                            @Override
                            public void onFailure(int statusCode,
                                          Header[] headers, String responseBody,
                                          Throwable error) {
                                ToastUtils.showToast(MyInfoActivity.this, "网络异常，请重试。");
                            }

                            @Override
                            public void onSuccess(
                                    int statusCode, Header[] headers,
                                    String responseBody) {
                                Map<String, String> resultMap = JsonUtil.parseMap(responseBody);
                                // An error field of "0" marks a successful upload.
                                if ("0".equals(resultMap.get("error"))) {
                                    if (!TextUtils.isEmpty(resultMap.get("imgPath"))) {
                                        faceUrl = resultMap.get("imgPath");
                                    }
                                }
                                // 更新用户信息
                                updateUserInfo();
                            }
                        });
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 将bitmap转成file
     */
    public File saveBitmapToFile(Bitmap bitmap) {
        // Always the same name, so each new face replaces the previous file.
        File file = new File(FileStorage.getImageDir(), "header.jpg");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        // Quality starts at 100 and drops by 10 while the output is over 200 KB. The check uses
        // integer division by 1024: 205,823 bytes gives 200 and stops, 205,824 gives 201 and
        // recompresses at 90, then 80, and so on.
        int options = 100;
        // 循环判断如果压缩后图片是否大于200kb，大于继续压缩
        while (baos.size() / 1024 > 200) {
            Log.i("TAG", (baos.size() / 1000) + "k==============" + options);
            options -= 10;
            baos.reset();// 重置baos即清空baos
            // 这里压缩options%，把压缩后的数据存放到baos中
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // faceBytes is assigned only after the write succeeds, so a failed write leaves it
            // unchanged.
            baos.writeTo(fos);
            faceBytes = baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            // A null return tells onActivityResult that no file is available; it stores that in
            // faceFile.
            file = null;
        }

        return file;
    }

    /**
     * 处理回调图片路径
     */
    private void handlePickedImage(Intent data) {

        // Two URI forms are handled. With an authority (a content URI) the MediaStore DATA column
        // gives a file path to check; without one (a file URI) the URI path is checked directly.
        // Either way only an image suffix leads to cropImage with the original URI; anything else
        // silently does nothing.
        Uri originalUri;
        originalUri = data.getData();
        if (!TextUtils.isEmpty(originalUri.getAuthority())) {
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(originalUri, filePathColumn, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                // A missing column gives a null path, which skips the crop below.
                String path = columnIndex < 0 ? null : cursor.getString(columnIndex);
                Log.d("may", "path=" + path);
                if (path != null && path.lastIndexOf(".") >= 0) {
                    // lastIndexOf takes the final extension, so "a.b/photo.png" yields ".png".
                    String filenameExt = path.substring(path.lastIndexOf("."), path.length());
                    if (ImageUtils.isImageSuffix(filenameExt)) {
                        cropImage(data.getData());
                    }
                }
            }
        } else {
            Log.d("may", "path=" + originalUri.getPath());
            String path = originalUri.getPath();
            if (path != null && path.lastIndexOf(".") >= 0) {
                String filenameExt = path.substring(path.lastIndexOf("."), path.length());
                if (ImageUtils.isImageSuffix(filenameExt)) {
                    cropImage(originalUri);
                }
            }
        }
    }

    /**
     * 操作 - 裁剪图片
     */
    public void cropImage(Uri originalUri) {
        // Implicit intent to the camera app's crop action, asking for a square 1:1 box scaled to
        // 180x180 with the bitmap returned in the result, handled under code 124 in
        // onActivityResult.
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(originalUri, "image/*");// 设置要裁剪的图片
        cropIntent.putExtra("crop", "true");// 可裁剪
        cropIntent.putExtra("aspectX", 1);// 裁剪框比例
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("outputX", 180);// 输出图片大小
        cropIntent.putExtra("outputY", 180);
        cropIntent.putExtra("return-data", true);
        // 启动系统剪辑程序并期待返回结果
        startActivityForResult(cropIntent, 124);
    }

    /**
     * Posts with no parameters; a plain "0" body means the login expired, otherwise the body is
     * parsed as a JSON map and written into the form and avatar.
     */
    public void loadMyInfo() {

        RequestParams params = new RequestParams();
        HttpHelper.getClient().post(ApiUrls.getMyInfoUrl, params,
                new TextHttpResponseHandler() {

                    @Override
                    public void onProgress(int bytesWritten,
                                  int totalSize) {
                        int count = bytesWritten * 100 / totalSize;
                    }

                    @Override
                    public void onFailure(int statusCode,
                                  Header[] headers, String responseBody,
                                  Throwable error) {
                        System.out.println("onFailure");

                        ToastUtils.showToast(MyInfoActivity.this, responseBody);
                    }

                    @Override
                    public void onSuccess(
                            int statusCode, Header[] headers,
                            String responseBody) {
                        // Checked before JSON parsing, because the expired-login reply is the bare
                        // string "0".
                        if ("0".equals(responseBody)) {
                            ToastUtils.showToast(MyInfoActivity.this, "登录失效，请登录");
                        } else {
                            Map<String, String> resultMap = JsonUtil.parseMap(responseBody);
                            nameInput.setText(resultMap.get("name"));
                            accountView.setText(resultMap.get("account"));
                            sex = resultMap.get("sex");
                            System.out.println("sexStr:" + sex);
                            // Any value other than "1" or "2" leaves both radios unchecked, so
                            // saveInfo will ask for a choice.
                            if ("1".equals(sex)) {
                                maleRadio.setChecked(true);
                                femaleRadio.setChecked(false);
                            } else if ("2".equals(sex)) {
                                maleRadio.setChecked(false);
                                femaleRadio.setChecked(true);
                            }

                            // Clears the shared bitmap; only loadFaceFromUrl sets it again on this
                            // screen.
                            appContext.setFaceBitmap(null);
                            faceBase64 = resultMap.get("face");
                            // faceUrl takes precedence over the Base64 face; faceBase64 is used
                            // only if the URL load returns null. When both are empty the view
                            // keeps its layout image.
                            if (!TextUtils.isEmpty(resultMap.get("faceUrl"))) {
                                faceUrl = resultMap.get("faceUrl");
                                loadFaceFromUrl();
                            } else {
                                if (resultMap.get("face") != null && resultMap.get("face").length() > 0) {
                                    try {
                                        // A decode exception and decodeByteArray returning null
                                        // both show the car_man_temp drawable and clear the stored
                                        // face bytes.
                                        byte[] bytes = Base64.decode(resultMap.get("face"), Base64.DEFAULT);
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                        if (bitmap == null) {
                                            appContext.setFaceBytes(null);
                                            faceView.setImageDrawable(getResources().getDrawable(R.drawable.car_man_temp));
                                        } else {
                                            appContext.setFaceBytes(bytes);
                                            faceView.setImageBitmap(bitmap);
                                        }
                                    } catch (Exception e) {
                                        appContext.setFaceBytes(null);
                                        faceView.setImageDrawable(getResources().getDrawable(R.drawable.car_man_temp));
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                    }
                });
    }

    /**
     * Checks sex first, then name. A new face is uploaded first and updateUserInfo then runs from
     * the upload callback; without one updateUserInfo runs directly.
     */
    public void saveInfo() {
        int sexValue = sexGroup.getCheckedRadioButtonId();
        if (sexValue == -1) {
            ToastUtils.showToast(this, "请选择性别");
        } else {
            if (sexValue == R.id.myinfo_sex_nan) {
                sex = "1";
            } else if (sexValue == R.id.myinfo_sex_nv) {
                sex = "2";
            }
            String nameStr = nameInput.getText().toString();
            // Only an exactly empty name is rejected; a name of spaces passes.
            if ("".equals(nameStr)) {
                ToastUtils.showToast(MyInfoActivity.this, "请输入姓名");
            } else {
                if (faceFile != null && faceFile.exists() && faceFile.length() > 0) {
                    uploadFace(faceFile);
                } else {
                    updateUserInfo();
                }
            }
        }
    }

    /**
     * Replaces any open loading dialog, then posts name, sex and faceUrl. Replies: "0" login
     * expired, "500" failed, "1" success; any other body is shown as a toast.
     */
    private void updateUserInfo() {
        if (loadingDialog != null) {
            dismissLoading();
        }
        showLoading(this, "修改中，请稍候……");
        RequestParams params = new RequestParams();

        params.put("name",
                nameInput.getText().toString());
        params.put("sex", sex);
        // A faceUrl equal to baseUrl is treated as no face and left out.
        if (!TextUtils.isEmpty(faceUrl) && !ApiUrls.baseUrl.equals(faceUrl)) {
            params.put("faceUrl", faceUrl);
        }
        HttpHelper.getClient().post(ApiUrls.editMyInfoUrl, params,
                new TextHttpResponseHandler() {

                    @Override
                    public void onProgress(int bytesWritten,
                                  int totalSize) {
                        int count = bytesWritten * 100 / totalSize;

                    }

                    @Override
                    public void onFailure(int statusCode,
                                  Header[] headers, String responseBody,
                                  Throwable error) {
                        System.out.println("onFailure");
                        dismissLoading();
                    }

                    @Override
                    public void onSuccess(
                            int statusCode, Header[] headers,
                            String responseBody) {
                        dismissLoading();
                        if ("0".equals(responseBody)) {
                            ToastUtils.showToast(MyInfoActivity.this, "登录失效，请登录");
                        } else if ("500".equals(responseBody)) {
                            ToastUtils.showToast(MyInfoActivity.this, "操作失败");
                        } else if ("1".equals(responseBody)) {
                            ToastUtils.showToast(MyInfoActivity.this, "修改成功");
                            // 修改全局变量
                            appContext.setName(nameInput.getText().toString());
                            appContext.setSex(sex);
                            // faceBytes is set only by a new face, so without one the stored face stays
                            if (faceBytes != null) {
                                appContext.setFaceBytes(faceBytes);
                            }
                            if (!TextUtils.isEmpty(faceUrl) && !ApiUrls.baseUrl.equals(faceUrl)) {
                                appContext.setFaceUrl(faceUrl);
                                // Runs on a worker thread, so it may finish after this activity
                                // has closed.
                                cacheFaceImage();
                            }

                            setResult(RESULT_OK);
                            finish();
                        } else {
                            ToastUtils.showToast(MyInfoActivity.this, responseBody);
                        }
                    }
                });
    }

    /**
     * The worker thread loads baseUrl plus faceUrl, stores the result in faceBitmap and
     * AppContext, then sends an empty message so the view is updated through the handler. A null
     * load clears the stored face URL and falls back to showFaceFromBase64.
     */
    private void loadFaceFromUrl() {
        // Created on the thread that calls loadFaceFromUrl, so handleMessage runs on that thread's
        // looper rather than on the worker thread.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {

                if (faceBitmap == null) {
                    showFaceFromBase64();
                } else {
                    faceView.setImageBitmap(faceBitmap);
                }
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                faceBitmap = imageLoader.loadImageSync(ApiUrls.baseUrl + faceUrl);

                if (faceBitmap == null) {
                    appContext.setFaceUrl("");
                }
                appContext.setFaceBitmap(faceBitmap);
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Same load as loadFaceFromUrl but updates only AppContext, never the view; a null result
     * clears the stored face URL and bitmap.
     */
    private void cacheFaceImage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = imageLoader.loadImageSync(ApiUrls.baseUrl + faceUrl);
                if (bitmap == null) {
                    appContext.setFaceUrl("");
                }
                appContext.setFaceBitmap(bitmap);
            }
        }).start();
    }

    /**
     * Same decode-and-fallback as loadMyInfo's Base64 branch, reading faceBase64; an empty string
     * or any decode failure shows car_man_temp and clears the stored face bytes.
     */
    private void showFaceFromBase64() {

        if (TextUtils.isEmpty(faceBase64) || faceBase64.length() <= 0) {
            appContext.setFaceBytes(null);
            faceView.setImageDrawable(getResources().getDrawable(R.drawable.car_man_temp));
        } else {
            try {
                byte[] bytes = Base64.decode(faceBase64, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap == null) {
                    appContext.setFaceBytes(null);
                    faceView.setImageDrawable(getResources().getDrawable(R.drawable.car_man_temp));
                } else {
                    appContext.setFaceBytes(bytes);
                    faceView.setImageBitmap(bitmap);
                }
            } catch (Exception e) {
                appContext.setFaceBytes(null);
                faceView.setImageDrawable(getResources().getDrawable(R.drawable.car_man_temp));
                e.printStackTrace();
            }
        }
    }
}
