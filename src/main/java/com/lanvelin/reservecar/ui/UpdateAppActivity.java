/*
 * Shows the update log fetched from the server and lets the user start an update. onCreate sets up
 * the header, text and button, then runs CheckUpdateTask. Its doInBackground calls
 * HttpHelper.fetchVersion off the main thread, and onPostExecute stores the result in updateInfo
 * and shows its log. The update button does nothing until updateInfo is set, then passes it to
 * UpdateManager.
 */
package com.lanvelin.reservecar.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.net.HttpHelper;
import com.lanvelin.reservecar.util.UpdateInfo;
import com.lanvelin.reservecar.util.UpdateManager;
import com.lanvelin.reservecar.widget.HeaderView;

/**
 * 更新软件界面
 */
public class UpdateAppActivity extends BaseActivity {

    private HeaderView header;

    TextView appInfoText;

    Button updateButton;
    private AppContext appContext;
    private UpdateInfo updateInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update);
        appContext = (AppContext) getApplicationContext();
        initViews();

        new CheckUpdateTask().execute();

    }


    public void initViews() {
        header = (HeaderView) findViewById(R.id.update_hearder_div);
        header.showBackButton(this);
        header.showTitle("软件更新");

        appInfoText = (TextView) findViewById(R.id.update_app_info);

        updateButton = (Button) findViewById(R.id.update_ok_but);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks made before the check finishes do nothing, because updateInfo is still
                // null.
                if (updateInfo != null) {
                    UpdateManager.getInstance().startUpdate(UpdateAppActivity.this,
                            updateInfo);
                }
            }
        });

    }


    class CheckUpdateTask extends AsyncTask<String, UpdateInfo, UpdateInfo> {
        @Override
        protected UpdateInfo doInBackground(String... params) {
            // execute() is called with no arguments, so params is empty, and fetchUpdate does not
            // use it.
            return fetchUpdate(params);

        }

        @Override
        protected void onPostExecute(UpdateInfo updateInfo) {
            // onPostExecute runs on the main thread, so it can set the text view.
            applyUpdateInfo(updateInfo);
        }

        protected UpdateInfo fetchUpdate(String... params) {
            return HttpHelper.fetchVersion(appContext);
        }


        protected void applyUpdateInfo(UpdateInfo info) {
            // Writes the activity's updateInfo field, which the update button's listener reads.
            updateInfo = info;
            // 显示 更新信息
            appInfoText.setText(info.getUpdateLog());

        }

    }

}
