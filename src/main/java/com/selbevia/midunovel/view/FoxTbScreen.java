/*
 * Shows an interstitial ad in a dialog that the back key cannot cancel, sized as a square of 80%
 * of the screen width. loadAd signs and sends the same ad-serving request as the banner view. When
 * the response has data, its image URL goes to either the GIF view or the static image view. The
 * dialog is shown only when one of those views finishes loading, which also reports an exposure.
 * Clicks open FoxActivity, report the first click of each ad and dismiss the dialog. The close
 * button dismisses it and notifies the listener. destroy cancels loading and drops the dialog.
 */
package com.selbevia.midunovel.view;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.MainThread;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.selbevia.midunovel.view.imageloader.FoxGifView;
import com.selbevia.midunovel.view.imageloader.FoxImageLoadListener;
import com.selbevia.midunovel.view.imageloader.FoxWebImageView;
import com.selbevia.midunovel.view.tools.SdkLogger;
import com.selbevia.midunovel.view.video.Constants;
import com.selbevia.midunovel.view.video.EventObserver;
import com.selbevia.midunovel.view.video.bean.FoxResponseBean;
import com.selbevia.midunovel.view.video.util.AdUtils;
import com.selbevia.midunovel.view.video.util.JsonUtils;
import com.selbevia.midunovel.view.video.utils.FoxStringUtil;
import com.selbevia.midunovel.base.okgo.OkGo;
import com.selbevia.midunovel.base.okgo.callback.StringCallback;
import com.selbevia.midunovel.base.okgo.model.Response;
import com.selbevia.midunovel.base.okgo.request.GetRequest;

/**
 * 插屏广告
 */
public class FoxTbScreen implements FoxViewControll,EventObserver {

  /**
   * Set to null by destroy; the click and load callbacks check it before use.
   */
  private Dialog dialog;
  /**
   * Kept as given rather than converted to the application context. It is also used to build the
   * dialog, inflate its layout and start FoxActivity.
   */
  private Context context;
  private FoxListener listener;
  private FoxWebImageView imageView;
  private ImageButton closeButton;
  private ImageView adIcon;
  //gif加载
  private FoxGifView gifView;

  /**
   * Cleared for each newly loaded ad and set after its first reported click.
   */
  private boolean clickReported = false;

  // 请求参数
  private String deviceId;
  private String md;
  private String signature;
  private String appKey;
  private String appSecret;
  private int nonce;
  private long timestamp;

  // 广告数据
  private FoxResponseBean.DataBean adItem;
  /**
   * Its presence gates clicks and the showing of the dialog, while adItem supplies the image,
   * click and report URLs.
   */
  private FoxResponseBean adData;
  private int adslotId;       //广告位
  private String userId;      //用户id

  /**
   * All child views come from the inflated layout. The dialog is configured here but not shown.
   */
  public FoxTbScreen(final Context context) {
    this.context = context;
    dialog = new Dialog(context, R.style.Theme_CustomDialog);
    View view = LayoutInflater.from(context).inflate(R.layout.fox_dialog_tmit, null);
    dialog.setContentView(view);

    imageView = view.findViewById(R.id.image_content);
    closeButton = view.findViewById(R.id.close_button);
    gifView = view.findViewById(R.id.image_gif);
    gifView.setVisibility(View.GONE);
    adIcon = view.findViewById(R.id.ad_icon);

    imageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clicks are ignored until ad data has arrived and the dialog is showing, and after
        // destroy. Any accepted click dismisses the dialog, even when no item is set.
        if (null == adData || null == dialog || !dialog.isShowing() ) {
          return;
        }
        if (listener != null) {
          listener.onAdClick();
        }
        if (adItem != null) {
          FoxActivity.starActivity(context, FoxStringUtil.appandUrl(adItem.getActivityUrl()), Constants.BUNDLE_KEY_FROM_FOXTBSCREEN);
          if (!clickReported) {
            reportAdEvent(1);
            clickReported = true;
          }
        }

        dialog.dismiss();
      }
    });

    // Unlike the static image handler, this one fires onAdClick only when an item is set, and
    // after FoxActivity has been started.
    gifView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (null == adData || null == dialog || !dialog.isShowing() ) {
          return;
        }
        if (adItem != null) {
          FoxActivity.starActivity(context, FoxStringUtil.appandUrl(adItem.getActivityUrl()), Constants.BUNDLE_KEY_FROM_FOXTBSCREEN);
          if(listener != null){
            listener.onAdClick();
          }
          if (!clickReported) {
            reportAdEvent(1);
            clickReported = true;
          }
        }
        dialog.dismiss();
      }
    });

    imageView.setLoadListener(new FoxImageLoadListener() {
      @Override
      public void onLoadSuccess() {
        // The dialog appears only after an image finishes loading, so a failed load leaves it
        // hidden. Each successful load shows it and reports another exposure.
        if(null != adData && null != dialog){
          dialog.show();
          reportAdEvent(0);
          if(listener != null){
            listener.onReceiveAd();
            listener.onAdExposure();
          }
        }
      }

      // Load failures are ignored here and do not reach the listener.
      @Override
      public void onLoadFailed() {

      }
    });

    gifView.setLoadListener(new FoxImageLoadListener() {
      @Override public void onLoadSuccess() {
        if(null != adData && null != dialog){
          dialog.show();
          reportAdEvent(0);
          if(listener != null){
            listener.onReceiveAd();
            listener.onAdExposure();
          }
        }
      }

      @Override public void onLoadFailed() {

      }
    });

    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Acts only on a showing dialog. The dialog is dismissed before onCloseClick runs.
        if (null == dialog || !dialog.isShowing() ) {
          return;
        }
        dialog.dismiss();
        if(listener != null){
          listener.onCloseClick();
        }
      }
    });
    // The back key does not cancel the dialog, so it closes through the close button, an ad click
    // or destroy.
    dialog.setCancelable(false);
    WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    // Both sides use widthPixels, which makes a square. For example, a 1080-pixel-wide screen
    // gives 864 by 864.
    layoutParams.width = (int)(dm.widthPixels*0.8);
    layoutParams.height = (int)(dm.widthPixels*0.8);
    dialog.getWindow().setAttributes(layoutParams);
  }
  @Override
  public void destroy() {
    // Cancels the pending image load and clears both image view references.
    if (imageView != null) {
      imageView.cancelLoad(true);
      imageView = null;
    }
    if(gifView != null) {
      gifView = null;
    }
    // The dialog is dismissed and dropped. Later load callbacks see it as null and never show it.
    if (dialog != null) {
      dialog.dismiss();
    }
    dialog = null;
  }

  @Override
  public void setAdListener(FoxListener foxListener) {
    this.listener = foxListener;
  }

  /**
   * 加载广告获取参数
   */
  @Override
  public void loadAd(int adslotId) {
    this.adslotId = adslotId;
    // Clears any stored userId, so the request carries no userId parameter.
    this.userId = "";
    this.requestAd(adslotId, this.userId);
  }

  @Override
  public void loadAd(int adslotId, String userId) {
    this.adslotId = adslotId;
    this.userId = userId;
    this.requestAd(adslotId, this.userId);
  }

  /**
   * 请求广告
   */
  private void requestAd(int adslotId, String userId) {
    try {
      // The keys are re-read from manifest metadata on each request. A failed package lookup is
      // swallowed, and any previously read values stay.
      ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
          context.getPackageName(), PackageManager.GET_META_DATA);
      if (appInfo.metaData != null) {
        appKey = appInfo.metaData.getString("TUIA_APPKEY");
        appSecret = appInfo.metaData.getString("TUIA_APPSECRET");
      }
    } catch (PackageManager.NameNotFoundException e) {
    }
    if (adslotId != 0 && !AdUtils.isStringEmpty(appKey) && !AdUtils.isStringEmpty(appSecret)) {
      md = AdUtils.buildDeviceInfo(context);
      // The product lies in [100000, 1000000), so the cast gives a six-digit nonce.
      nonce = (int) ((Math.random() * 9 + 1) * 100000);
      timestamp = System.currentTimeMillis();
      // The secret enters only the SHA-1 input, in the fixed order appSecret, md, nonce,
      // timestamp, and is never sent.
      signature = AdUtils.sha1("appSecret=" + appSecret + "&md=" + md + "&nonce=" + nonce + "&timestamp=" + timestamp);
      deviceId = AdUtils.getDeviceId(context);
      GetRequest request = OkGo.get("https://ads.example/index/serving")
          .params("adslotId", adslotId)
          .params("appKey", appKey)
          .params("md", md)
          .params("timestamp", timestamp)
          .params("nonce", nonce)
          .params("signature", signature)
          .params("isimageUrl", "1")
          .params("device_id", deviceId);
      if (!AdUtils.isStringEmpty(userId)) {
        request.params("userId",userId);
      }
      request.execute(new StringCallback() {
        // The annotation marks this callback as running on the main thread, where it changes view
        // visibility.
        @MainThread
        @Override
        public void onSuccess(Response<String> response) {
          if(response!=null) {
            String data = response.body();
            if (!AdUtils.isStringEmpty(data)) {
              // Each response with a body replaces adData, even when it carries no data part.
              adData = JsonUtils.fromJson(data, FoxResponseBean.class);
              if (adData.getData() != null) {
                adItem = adData.getData();
                // A new ad starts unclicked, so its first click is reported.
                clickReported = false;
                String url = adItem.getImageUrl();
                if (!TextUtils.isEmpty(url)) {
                  //gif
                  if(url.endsWith(".gif")){
                    //先把非gif关掉，显示gif
                    if(imageView != null) {
                      imageView.setVisibility(View.GONE);
                    }
                    if (gifView != null) {
                      gifView.setVisibility(View.VISIBLE);
                      gifView.setGifUrl(FoxStringUtil.appandUrl(url));
                    }
                  } else {
                    //非gif
                    if(gifView != null) {
                      gifView.setVisibility(View.GONE);
                    }
                    if (imageView != null) {
                      imageView.setVisibility(View.VISIBLE);
                      imageView.setImageUrl(FoxStringUtil.appandUrl(url), R.drawable.default_image_background);
                    }
                  }
                }
                // For each loaded ad, the close button is shown and the ad icon hidden before the
                // dialog appears.
                if (closeButton != null) {
                  closeButton.setVisibility(View.VISIBLE);
                }
                if (adIcon != null) {
                  adIcon.setVisibility(View.GONE);
                }
              } else {
                // A body without a data part is logged and reported to the listener as a failure.
                SdkLogger.getInstance().error(response!=null?response.body():"data is empty");
                if (listener != null) {
                  listener.onFailedToReceiveAd();
                }
              }
            } else {
              // An empty body takes the same failure path, logging the response's exception
              // instead.
              SdkLogger.getInstance().error(response!=null?response.getException():"response.body() is empty");
              if (listener != null) {
                listener.onFailedToReceiveAd();
              }
            }
          }
        }

        @MainThread
        @Override
        public void onError(Response<String> response) {
          super.onError(response);
          SdkLogger.getInstance().error(response!=null?response.body():"onError");
          if (listener != null) {
            listener.onFailedToReceiveAd();
          }
        }
      });
    } else {
      throw new IllegalStateException("app_key app_secret or adslot_id not set");
    }
  }
  /**
   * 上报事件
   * 0 为展示
   * 1 为点击
   */
  private void reportAdEvent(int event) {
    if (adItem == null) {
      return;
    }
    if (adslotId == 0 || AdUtils.isStringEmpty(appKey) || AdUtils.isStringEmpty(appSecret)) {
      return;
    }
    String adUrl = null;
    if (event == 0) {
      adUrl = adItem.getReportExposureUrl();
    } else if (event == 1) {
      adUrl = adItem.getReportClickUrl();
    }
    if (AdUtils.isStringEmpty(adUrl)) {
      return;
    }
    // Sends one GET to the URL from the ad data with the device id added. The outcome is only
    // logged, and nothing is retried.
    OkGo.<String>get(adUrl).params("device_id", AdUtils.getDeviceId(context))
        .execute(new StringCallback() {
          @Override
          public void onSuccess(Response<String> response) {
            if(response!=null) {
              if (!AdUtils.isStringEmpty(response.body())) {
                SdkLogger.getInstance().error("http://report.example/video/sdkEngineUrl" + response.body());
              } else {
                SdkLogger.getInstance().error("http://report.example/video/sdkEngineUrl" + (response!=null?response.getException():"response.body() is empty"));
              }
            }
          }

          @Override
          public void onError(Response<String> response) {
            super.onError(response);
            SdkLogger.getInstance().error("http://report.example/video/sdkEngineUrl" + (response!=null?response.body():"onError"));
          }
        });
  }

  @Override
  public void update(String eventKey, Object value, int adType) {
    switch (eventKey) {
      case "KEY_AD_CALLBACK_AD_REWARD":
        //广告激励奖，下发之后通知调用方激励奖数值
        if (null != listener && adType == Constants.BUNDLE_KEY_FROM_FOXTBSCREEN) {
          // The type matches what the click handlers pass to FoxActivity. The value must be a
          // String, or the cast throws.
          listener.onAdReward((String) value);
        }
        break;
      default:

        break;
    }
  }
}
