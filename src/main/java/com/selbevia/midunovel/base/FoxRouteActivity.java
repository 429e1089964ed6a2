/*
 * Routes an incoming intent either to launching an installed app named by its "packageName" extra
 * or to opening the APK at the "file" extra path. When a "tuiaId" extra is present it first posts
 * a tracking event, then finishes in every case that passes setContentView.
 */
package com.selbevia.midunovel.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selbevia.midunovel.base.util.FoxBaseAppUtil;
import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseMaidianUtil;
import com.selbevia.midunovel.base.util.FoxBaseUtils;

import java.io.File;

public class FoxRouteActivity extends Activity {
    public static final int TYPE = 157;//激活
    public static final int SUB_TYPE_INSTALL = 1;//安装
    public static final int SUB_TYPE_OPEN = 2;//打开

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fox_activity_route);
        try {
            Intent intent = getIntent();
            if (null != intent) {
                String packageName = intent.getStringExtra("packageName");
                String file = intent.getStringExtra("file");
                String id = intent.getStringExtra("tuiaId");
                // The package branch wins only when the app is actually installed; a given but
                // uninstalled package falls through to the file branch.
                if (!FoxBaseCommonUtils.isEmpty(packageName) && FoxBaseAppUtil.isAppInstall(this, packageName)) {
                    // Both events send jihuo_type 1; sub_type is 2 here and 1 for the file branch,
                    // which is what separates the two outcomes.
                    if (!FoxBaseCommonUtils.isEmpty(id))
                        FoxBaseMaidianUtil.build(TYPE).set("jihuo_type", SUB_TYPE_INSTALL + "")
                                .set("tuia_id", id + "").set("sub_type", SUB_TYPE_OPEN + "").post();
                    FoxBaseAppUtil.openOtherApp(FoxBaseUtils.getApp(), packageName);
                } else if (!FoxBaseCommonUtils.isEmpty(file)) {
                    File apk = new File(file);
                    // A path to a missing file does nothing and the activity just closes.
                    if (apk != null && apk.exists()) {
                        if (!FoxBaseCommonUtils.isEmpty(id))
                            FoxBaseMaidianUtil.build(TYPE).set("jihuo_type", SUB_TYPE_INSTALL + "")
                                    .set("tuia_id", id + "").set("sub_type", SUB_TYPE_INSTALL + "").post();
                        FoxBaseAppUtil.openFile(FoxBaseUtils.getApp(), apk);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Exceptions above are caught, so this line is still reached.
        finish();
    }
}
