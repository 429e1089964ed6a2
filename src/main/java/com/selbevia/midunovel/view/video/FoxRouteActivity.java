/*
 * Runs when a download notification is tapped and reads the package name, APK path and tuiaId
 * extras to choose between opening and installing. An installed app is opened; otherwise an
 * existing APK file is handed on for installation. When a tuiaId is present, either action is
 * first reported as event 157, with sub_type 2 for open or 1 for install. The activity finishes
 * right away on every path.
 */
package com.selbevia.midunovel.view.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selbevia.midunovel.base.util.FoxBaseAppUtil;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.view.FoxSDK;
import com.selbevia.midunovel.view.R;
import com.selbevia.midunovel.view.video.utils.FoxMaidianUtil;

import java.io.File;

/**
 * 单独页面 判断是打开还是安装
 */
public class FoxRouteActivity extends Activity {
    /**
     * Event type sent with both reports; jihuo_type is "1" in both, and only sub_type differs.
     */
    public static final int TYPE = 157;
    public static final int SUB_TYPE_INSTALL = 1;
    public static final int SUB_TYPE_OPEN = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fox_activity_route);
        try {
            Intent fromIntent = this.getIntent();
            if (null != fromIntent) {
                String packageName = fromIntent.getStringExtra("packageName");
                String file = fromIntent.getStringExtra("file");
                String tuiaId = fromIntent.getStringExtra("tuiaId");
                // The installed check comes first, so an app that is already installed is opened
                // even when its APK file is still on disk.
                if (!FoxBaseCommonUtils.isEmpty(packageName) && FoxBaseAppUtil.isAppInstall(this, packageName)) {//安装了打开
                    if (!FoxBaseCommonUtils.isEmpty(tuiaId)) {
                        FoxMaidianUtil.build(TYPE)
                                .set("jihuo_type", SUB_TYPE_INSTALL + "")
                                .set("tuia_id", tuiaId + "")
                                .set("sub_type", SUB_TYPE_OPEN + "")
                                .post();
                    }
                    // Launched with the SDK context rather than this activity, which finishes
                    // straight after.
                    FoxBaseAppUtil.openOtherApp(FoxSDK.getContext(), packageName);

                } else if (!FoxBaseCommonUtils.isEmpty(file)) {//未安装去安装
                    File apkFile = new File(file);
                    // A missing file ends the flow here with no report and no install.
                    if (apkFile != null && apkFile.exists()) {
                        if (!FoxBaseCommonUtils.isEmpty(tuiaId)) {
                            FoxMaidianUtil.build(TYPE)
                                    .set("jihuo_type", SUB_TYPE_INSTALL + "")
                                    .set("tuia_id", tuiaId + "")
                                    .set("sub_type", SUB_TYPE_INSTALL + "")
                                    .post();
                        }
                        FoxBaseAppUtil.openFile(FoxSDK.getContext(), apkFile);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after success, after a no-op and after a caught failure alike, so the activity
        // never stays on screen.
        finish();
    }
}
