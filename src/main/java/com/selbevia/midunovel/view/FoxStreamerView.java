/*
 * Shows a banner ad as a full-width layout whose height follows the aspect ratio of its FoxSize.
 * loadAd reads the app key and secret from the manifest metadata and sends a signed request to the
 * ad-serving endpoint. When the response has data, its image URL goes to either the GIF view or
 * the static image view. The layout stays hidden until a response or an image load shows it. A
 * finished image load reports an exposure and tells the listener, and a click opens FoxActivity
 * and reports the first click of each ad. Reward events come back through update and are filtered
 * by this view's ad type.
 */
package com.selbevia.midunovel.view;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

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
import com.selbevia.midunovel.base.util.FoxBaseDensityUtils;
import com.selbevia.midunovel.base.okgo.OkGo;
import com.selbevia.midunovel.base.okgo.callback.StringCallback;
import com.selbevia.midunovel.base.okgo.model.Response;
import com.selbevia.midunovel.base.okgo.request.GetRequest;

public class FoxStreamerView extends RelativeLayout
    implements View.OnClickListener, FoxViewControll, EventObserver {
  private FoxSize size;
  private FoxWebImageView imageView;
  private FoxGifView gifView;
  private ImageView closeButton;
  private ImageView adIcon;
  private Context context;
  /**
   * Only setDelaySeconds reads or writes this value. Setting it to zero cancels any task pending
   * on handler.
   */
  private int delaySeconds = 60;
  /**
   * removePendingCallbacks does nothing unless both handler and pendingTask are set.
   */
  private Handler handler = null;
  private Runnable pendingTask = null;
  private boolean clickReported = false;

  /**
   * Request parameters, recomputed by every requestAd call that passes its checks.
   */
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
   * The parsed response from the last request that had a body. Clicks and exposure reports require
   * it, while adItem holds the data part that supplies the image, click and report URLs.
   */
  private FoxResponseBean adData;
  private int adslotId;    //广告位
  private String userId;   //用户id
  /**
   * May be null; every callback site checks it before use.
   */
  private FoxListener listener;

  /**
   * Keeps the application context for package and network lookups but builds the child views with
   * the given context. foxSize must be non-null, because initViews divides by its width.
   */
  public FoxStreamerView(Context context, FoxSize foxSize) {
    super(context);
    this.context = context.getApplicationContext();
    this.size = foxSize;
    initViews(context);
  }

  public FoxStreamerView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * XML path: the size is read from attributes before initViews, because the layout height depends
   * on it.
   */
  public FoxStreamerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.context = context.getApplicationContext();
    applyAttributes(context, attrs, defStyleAttr);
    initViews(context);
  }

  private void applyAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FoxStreamerView,
        defStyleAttr, 0);
    // The attribute defaults to 1 when absent. Value 0 maps to TMBr, 1 maps to LANDER_TMBr, and
    // any other value falls back to TMBr.
    int sizeValue = a.getInt(R.styleable.FoxStreamerView_fox_size, 1);
    switch (sizeValue) {
      case 0:
        this.size = FoxSize.TMBr;
        break;
      case 1:
        this.size = FoxSize.LANDER_TMBr;
        break;
      default:
        this.size = FoxSize.TMBr;
        break;
    }
    // Passes the default of 60, which is neither negative nor zero, so nothing is thrown or
    // cancelled.
    setDelaySeconds(delaySeconds);
    // All values are read before the TypedArray is recycled.
    a.recycle();
  }

  private void initViews(Context context) {
    // Children are created only once, so a second call adds nothing, though the hide at the end
    // still runs.
    if (getChildCount() == 0) {
      imageView = new FoxWebImageView(context);
      closeButton = new ImageView(context);
      adIcon = new ImageView(context);
      gifView = new FoxGifView(context);
      imageView.setScaleType(ImageView.ScaleType.FIT_XY);

      DisplayMetrics dm = new DisplayMetrics();
      WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      wm.getDefaultDisplay().getMetrics(dm);
      int w = dm.widthPixels;
      // Multiplying before dividing keeps integer precision. For example, a 1080-pixel screen and
      // a size whose height is a quarter of its width give h = 270.
      int h = w * size.getHeight() / size.getWidth();
      this.setLayoutParams(new LayoutParams(w, h));
      // The static image fills the width at the computed height. The GIF view fills the whole
      // layout and starts hidden until a .gif URL arrives.
      LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, h);
      this.addView(imageView, params);
      LayoutParams gifViewParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
      this.addView(gifView, gifViewParams);
      gifView.setVisibility(GONE);

      LayoutParams closeParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
          LayoutParams.WRAP_CONTENT);
      // The close button sits in the top-right corner, and the ad icon below sits in the
      // bottom-left with 5dp margins.
      closeParams.addRule(ALIGN_PARENT_TOP);
      closeParams.addRule(ALIGN_PARENT_RIGHT, TRUE);
      this.addView(closeButton, closeParams);
      // 5dp is converted to pixels so the touch padding scales with screen density.
      int padding = FoxBaseDensityUtils.dp2px(this.context,5);
      closeButton.setPadding(padding,padding,padding,padding);
      closeButton.setImageResource(R.drawable.fox_close);

      LayoutParams adIconParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
          LayoutParams.WRAP_CONTENT);
      adIconParams.addRule(ALIGN_PARENT_BOTTOM);
      adIconParams.addRule(ALIGN_PARENT_LEFT);
      int margin = FoxBaseDensityUtils.dp2px(this.context,5);
      adIconParams.bottomMargin = margin;
      adIconParams.leftMargin = margin;
      this.addView(adIcon, adIconParams);
      adIcon.setImageResource(R.drawable.fox_ad_icon);
      imageView.setOnClickListener(this);
      gifView.setOnClickListener(this);
      // Notifies the listener and then hides the whole layout. The children are kept, so a later
      // loadAd can show it again.
      closeButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          if (listener != null) {
            listener.onCloseClick();
          }
          setVisibility(GONE);
        }
      });
      // Shows the layout on success. When ad data has been parsed, it also reports an exposure and
      // fires onReceiveAd before onAdExposure. Each successful load reports again.
      imageView.setLoadListener(new FoxImageLoadListener() {
        @Override
        public void onLoadSuccess() {
          if (imageView != null) {
            setVisibility(VISIBLE);
          }
          if (adData != null) {
            reportAdEvent(0);
            if (listener != null) {
              listener.onReceiveAd();
              listener.onAdExposure();
            }
          }
        }
        @Override
        public void onLoadFailed() {
          if (listener != null) {
            listener.onLoadFailed();
          }
        }
      });
      gifView.setLoadListener(new FoxImageLoadListener() {
        @Override public void onLoadSuccess() {
          if (gifView != null) {
            setVisibility(VISIBLE);
          }
          if (adData != null) {
            reportAdEvent(0);
            if (listener != null) {
              listener.onReceiveAd();
              listener.onAdExposure();
            }
          }
        }

        @Override public void onLoadFailed() {
          if (listener != null) {
            listener.onLoadFailed();
          }
        }
      });
    }
    // Runs on every call, so the layout starts hidden and becomes visible only after a response
    // with an image URL or a finished image load.
    setVisibility(GONE);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Forces an exact height of measured width times the size's height over its width, computed in
    // float and truncated. The parent's height constraint is ignored. For example, a 720 px width
    // with a quarter-height size gives 180 px.
    heightMeasureSpec = MeasureSpec.makeMeasureSpec(
        (int) (((float) (MeasureSpec.getSize(widthMeasureSpec) * this.size.getHeight())) / this.size
            .getWidth()), MeasureSpec.EXACTLY);
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  public void loadAd(int adslotId) {
    this.adslotId = adslotId;
    this.requestAd(adslotId, "");
  }

  @Override
  public void loadAd(int adslotId, String userId) {
    this.adslotId = adslotId;
    this.userId = userId;
    requestAd(adslotId, this.userId);
  }

  /**
   * Throws IllegalStateException straight to the loadAd caller when the slot is 0 or either key is
   * missing or empty. Otherwise the request runs asynchronously and reports through the listener.
   */
  private void requestAd(int adslotId, String userId) {
    // The keys are re-read from manifest metadata on each request. If the package lookup fails,
    // the exception is swallowed and any previously read values stay in use.
    try {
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
      // Math.random() is in [0, 1), so the product lies in [100000, 1000000) and the cast gives a
      // six-digit nonce from 100000 to 999999.
      nonce = (int) ((Math.random() * 9 + 1) * 100000);
      timestamp = System.currentTimeMillis();
      // The secret enters only the SHA-1 input, in the fixed order appSecret, md, nonce,
      // timestamp, and is not sent as a parameter.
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
        @Override
        public void onSuccess(Response<String> response) {
          if(response != null ) {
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
                  // The layout is shown as soon as a URL arrives, before the image has finished
                  // loading.
                  setVisibility(VISIBLE);
                  // The suffix check is case-sensitive, so only URLs ending exactly in .gif use
                  // the GIF view. The other view is hidden so that only one shows.
                  if(url.endsWith(".gif")){
                    if (gifView != null) {
                      if (imageView != null) {
                        imageView.setVisibility(GONE);
                      }
                      gifView.setVisibility(VISIBLE);
                      gifView.setGifUrl(FoxStringUtil.appandUrl(url));
                    }
                  }else {
                    if (gifView != null) {
                      gifView.setVisibility(GONE);
                    }
                    if (imageView != null) {
                      imageView.setVisibility(VISIBLE);
                      imageView.setImageUrl(FoxStringUtil.appandUrl(url),R.drawable.default_image_background);
                    }
                  }
                }
                // In this banner, the close button and the ad icon are hidden for every loaded ad.
                if (closeButton != null) {
                  closeButton.setVisibility(GONE);
                }
                if (adIcon != null) {
                  adIcon.setVisibility(GONE);
                }
              } else {
                // A body without a data part is logged and reported to the listener as a failure
                // to receive an ad.
                SdkLogger.getInstance().error(response!=null?response.body():"data is empty");
                if (listener != null) {
                  listener.onFailedToReceiveAd();
                }
              }
            } else {
              // An empty body takes the same failure path, logging the response's exception
              // instead of the body.
              SdkLogger.getInstance().error(response!=null?response.getException():"response.body() is empty");
              if (listener != null) {
                listener.onFailedToReceiveAd();
              }
            }
          }
        }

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
   * Negative values throw. Zero also removes any pending task, and positive values are only
   * stored.
   */
  private void setDelaySeconds(int delaySeconds) {
    if (delaySeconds < 0) {
      throw new IllegalArgumentException("delaySeconds cannot be negative");
    } else {
      this.delaySeconds = delaySeconds;
      if (delaySeconds == 0) {
        this.stopDelay();
      }
    }
  }

  private void stopDelay() {
    this.removePendingCallbacks();
  }

  private void removePendingCallbacks() {
    if (this.handler != null && this.pendingTask != null) {
      this.handler.removeCallbacks(this.pendingTask);
    }
  }

  @Override
  public void destroy() {
    if (imageView != null) {
      imageView.cancelLoad(true);
      imageView = null;
    }
    removeAllViews();
  }

  @Override
  public void setAdListener(FoxListener foxListener) {
    this.listener = foxListener;
  }

  @Override
  public void onClick(View v) {
    // Clicks are ignored before any ad is parsed, and while the layout is hidden, for example
    // after close.
    if (null == adData || getVisibility() != VISIBLE) {
      return;
    }
    if (adItem == null) {
      return;
    }

    if (this.listener != null) {
      this.listener.onAdClick();
    }

    // The ad type passed here is the same one that update() accepts for reward callbacks.
    FoxActivity.starActivity(getContext(), FoxStringUtil.appandUrl(adData.getData().getActivityUrl()), Constants.BUNDLE_KEY_FROM_FOXSTREAMERVIEW);
    // clickReported is reset for each newly loaded ad, so the first click on each ad is reported.
    if (!clickReported) {
      reportAdEvent(1);
      clickReported = true;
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
            if (response != null ) {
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
        if (null != listener && adType == Constants.BUNDLE_KEY_FROM_FOXSTREAMERVIEW) {
          listener.onAdReward((String) value);
        }
        break;
      default:

        break;
    }
  }
}
