/*
 * Routes a launch request from its intent: if the packageName extra names an installed app it
 * opens that app, otherwise it installs the APK at the file extra's path when that file exists,
 * and in every case the activity finishes before onCreate returns.
 */
package com.selbevia.midunovel.view.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selbevia.midunovel.view.R;
import com.selbevia.midunovel.view.video.utils.ApkInstallUtils;
import com.selbevia.midunovel.view.video.utils.AdUtils;

import java.io.File;

public class FoxRouteActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fox_route);
        Intent intent = getIntent();
        if (intent != null) {
            String packageName = intent.getStringExtra("packageName");
            String file = intent.getStringExtra("file");
            // An installed package wins over the file; the file is only checked when the name is
            // empty or not installed.
            if (!AdUtils.isEmpty(packageName) && ApkInstallUtils.isInstalled(FoxRouteActivity.this, packageName)) {
                ApkInstallUtils.launchPackage(FoxRouteActivity.this, packageName);
            } else if (!AdUtils.isEmpty(file)) {
                File appFile = new File(file);
                if (appFile != null && appFile.exists()) {
                    ApkInstallUtils.installApk(FoxRouteActivity.this, appFile);
                }
            }
        }
        finish();
    }
}
