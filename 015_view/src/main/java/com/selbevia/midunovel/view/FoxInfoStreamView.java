/*
 * A layout that keeps a fixed aspect ratio, hosts a WebView with a close button in its top-right
 * corner, and fetches an ad for a slot with the same signed GET flow as FoxCustomerTm. The
 * constructors set size, either from the caller or from the foxNa_size attribute, before initViews
 * reads it to size the children. requestAd stores the parsed adItem. A tap on the WebView then
 * uses that item to open the ad's activity URL and, once per view, to report a click through
 * reportEvent. The view starts hidden and becomes visible only when the WebView finishes loading a
 * page, and update forwards reward callbacks to the FoxListener.
 */
package com.selbevia.midunovel.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selbevia.midunovel.view.tools.AdLogger;
import com.selbevia.midunovel.view.tools.DensityUtils;
import com.selbevia.midunovel.view.tools.UrlHelper;
import com.selbevia.midunovel.view.video.AdStateObserver;
import com.selbevia.midunovel.view.video.model.AdResponse;
import com.selbevia.midunovel.view.video.utils.CommonUtils;
import com.selbevia.midunovel.view.video.utils.JsonUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;

public class FoxInfoStreamView extends RelativeLayout implements FoxViewControll, AdStateObserver {

	/**
	 * Set after the first reported click, so later taps still open the ad page but do not report
	 * again.
	 */
	private boolean clicked = false;

	private Context context;

	private WebView webView;

	private ImageView closeButton;

	private FoxSize size;

	private FoxListener listener;

	/**
	 * Touch movement in pixels below which a down/up pair counts as a tap: 20 dp, for example 60
	 * px at density 3.
	 */
	private float clickSlop;

	private float downX;

	private float downY;

	private float upX;

	private float upY;

	private int adslotId;

	private String appKey;

	private String appSecret;

	private String md;

	private int nonce;

	private long timestamp;

	private String signature;

	private String deviceId;

	private String userId;

	private AdResponse adResponse;

	private AdResponse.AdItem adItem;

	public FoxInfoStreamView(Context context, FoxSize size) {
		super(context);
		this.context = context;
		this.size = size;
		initViews(context);
		// Set after initViews, which causes no problem because clickSlop is read only in the touch
		// listener.
		clickSlop = 20 * getResources().getDisplayMetrics().density;
	}

	public FoxInfoStreamView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FoxInfoStreamView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		// Must run before initViews, which divides by the size read here.
		readAttributes(context, attrs, defStyleAttr);
		initViews(context);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FoxInfoStreamView, defStyleAttr, 0);

		// An attribute value of 0 selects TMNa_750_420, a value of 1 or a missing attribute
		// selects TMNa_750_180, and any other value falls back to TMNa_750_420.
		switch (typedArray.getInt(R.styleable.FoxInfoStreamView_foxNa_size, 1)) {
			case 0:
				size = FoxSize.TMNa_750_420;
				break;
			case 1:
				size = FoxSize.TMNa_750_180;
				break;

			default:
				size = FoxSize.TMNa_750_420;
		}

		clickSlop = 20 * getResources().getDisplayMetrics().density;
		typedArray.recycle();
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initViews(Context context) {
		// The WebView and close button are created only when the layout has no children yet; the
		// settings and listeners below are applied either way.
		if (getChildCount() == 0){
			webView = new WebView(context);
			closeButton = new ImageView(context);

			DisplayMetrics displayMetrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(displayMetrics);
			// Multiplying before dividing keeps integer precision: a 1080 px wide screen with a
			// size reporting width 750 and height 180 gives 1080 * 180 / 750 = 259 px.
			int height = displayMetrics.widthPixels * size.getHeight() / size.getWidth();
			setLayoutParams(new LayoutParams(displayMetrics.widthPixels, height));

			LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, height);
			addView(webView, contentParams);

			LayoutParams closeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			addView(closeButton, closeParams);

	        int padding = DensityUtils.dp2px(this.context,5.0f);
	        closeButton.setPadding(padding, padding, padding, padding);
			closeButton.setImageResource(R.drawable.fox_close);
			closeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onCloseClick();
					}
					// Hides the whole ad view after the listener is told, not just the button.
					setVisibility(GONE);
				}
			});
		}
		WebSettings webSettings = webView.getSettings();
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		webSettings.setDefaultTextEncodingName("UTF-8");
		// setDisplayZoomControls exists only from API 11, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webSettings.setDisplayZoomControls(false);
		}
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setLoadsImagesAutomatically(true);

		setScrollContainer(false);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);

		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Each new page load hides the view until onPageFinished shows it again.
				setVisibility(GONE);
			}

			public void onPageFinished(WebView view, String url) {
				setVisibility(VISIBLE);
			}
		});
		// webChromeClient is a field initializer, which Java runs right after the superclass
		// constructor, so it is already set when the constructors call initViews.
		webView.setWebChromeClient(webChromeClient);

		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						downX = event.getX();
						downY = event.getY();
						break;

					case MotionEvent.ACTION_UP:
						upX = event.getX();
						upY = event.getY();

						// A tap means both axes moved less than clickSlop between down and up;
						// with a slop of 60 px, a 30 px drag counts and a 70 px drag does not.
						if (Math.abs(upX - downX) < clickSlop && Math.abs(upY - downY) < clickSlop) {
							if (adItem != null) {
								if (listener != null) {
									listener.onAdClick();
								}
								FoxActivity.startWithUrl(getContext(), UrlHelper.buildUrl(adItem.getActivityUrl()), 5);
								if (!clicked) {
									reportEvent(1);
									clicked = true;
								}
							}
						}

						break;
				}

				// Returning false leaves the event to the WebView, so its own scrolling and touch
				// handling keep working.
				return false;
			}
		});

		setVisibility(GONE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The height always follows the width and the size's ratio, whatever height the parent
		// offers; for example, 720 px wide with a size of 750 by 420 gives exactly 403 px.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		super.onMeasure(
				widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(width * size.getHeight() / size.getWidth(), MeasureSpec.EXACTLY)
		);
	}

	@Override
	public void loadAd(int adslotId) {
		this.adslotId = adslotId;
		userId = "";
		requestAd(adslotId,userId);
	}

	@Override
	public void loadAd(int adslotId, String userId){
		this.adslotId = adslotId;
		this.userId = userId;
		requestAd(adslotId,this.userId);
	}

	private void requestAd(int adslotId, String userId) {
		try {
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// The keys come from manifest meta-data each time; a failed package lookup is ignored,
			// and the check below then decides.
			appKey = applicationInfo.metaData.getString("TUIA_APPKEY");
			appSecret = applicationInfo.metaData.getString("TUIA_APPSECRET");
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (adslotId == 0 || CommonUtils.isEmpty(appKey) || CommonUtils.isEmpty(appSecret)) {
			throw new IllegalStateException("app_key app_secret or adslot_id not set");
		}
		md = CommonUtils.getMd(context);
		// A six-digit random value from 100000 to 999999; together with timestamp and md it feeds
		// the signature.
		nonce = (int) ((Math.random() * 9 + 1) * 100000);
		timestamp = System.currentTimeMillis();
		// Only the signature carries the secret; appSecret itself is never a request parameter.
		signature = CommonUtils.sign("appSecret="+appSecret + "&md="+md+"&nonce="+nonce +"&timestamp=" + timestamp);
		deviceId = CommonUtils.getDeviceId(context);
		GetRequest request = OkGo.<String>get("https://engine.adserver.example/index/serving")
				.params("adslotId", adslotId)
				.params("appKey", appKey)
				.params("md", md)
				.params("timestamp", timestamp)
				.params("nonce", nonce)
				.params("signature", signature)
				.params("isimageUrl", "1")
				.params("device_id", deviceId);

		// loadAd(int) passes an empty id, so the userId parameter is left off.
		if (!CommonUtils.isEmpty(userId)){
			request.params("userId",userId);
		}
		request.execute(new StringCallback() {
			@Override
			public void onSuccess(Response<String> response) {
				if (response != null) {
					if (!CommonUtils.isEmpty(response.body())) {
						adResponse = JsonUtils.fromJson(response.body(), AdResponse.class);
						// adItem is replaced only when the response holds an item; otherwise the
						// earlier item stays in use for taps and reports.
						if (adResponse.getAdItem() != null) {
							adItem = adResponse.getAdItem();
							if (!TextUtils.isEmpty(adItem.getImageUrl())) {
							}
							if (closeButton != null){
								closeButton.setVisibility(GONE);
							}
						}

					} else {
						AdLogger.getInstance().error(response != null ? response.getException() : "response.body() is empty");
						if (listener != null) {
							listener.onFailedToReceiveAd();
						}
					}

				}
			}



			@Override
			public void onError(Response<String> response) {
				super.onError(response);
				AdLogger.getInstance().error(response != null ? response.body() : "onError");
				if (listener != null) {
					listener.onFailedToReceiveAd();
				}
			}
		});
	}

	// type 0 reports an exposure, type 1 a click
	private void reportEvent(int type) {
		// Reporting is skipped until a load has set adItem and the slot and keys are present;
		// types other than 0 and 1 leave url null and return below.
		if (adItem == null || adslotId == 0 || CommonUtils.isEmpty(appKey) || CommonUtils.isEmpty(appSecret)) {
			return;
		}
		String url = null;
		if (type == 0) {
			url = adItem.getExposureUrl();
		} else if (type == 1) {
			url = adItem.getClickUrl();
		}
		if (CommonUtils.isEmpty(url)) {
			return;
		}
		// logType carries the event type, while sckId and extParams are copied from the ad item.
		GetRequest request = OkGo.<String>get(url)
				.params("appKey", appKey)
				.params("adslotId", adslotId)
				.params("logType", type)
				.params("sckId", adItem.getSckId())
				.params("device_id", CommonUtils.getDeviceId(context))
				.params("extParams", adItem.getExtParams());

		request.execute(new StringCallback() {
			@Override
			public void onSuccess(Response<String> response) {
				if (response != null) {
					if (!CommonUtils.isEmpty(response.body())) {
						AdLogger.getInstance().error("http://ecb.adlog.example/video/sdkEngineUrl" + response.body());
					} else {
						AdLogger.getInstance().error("http://ecb.adlog.example/video/sdkEngineUrl" + (response != null ? response.getException() : "response.body() is empty"));
					}

				}
			}



			@Override
			public void onError(Response<String> response) {
				super.onError(response);
				AdLogger.getInstance().error("http://ecb.adlog.example/video/sdkEngineUrl" + (response != null ? response.body() : "onError"));
			}
		});
	}

	private WebChromeClient webChromeClient = new WebChromeClient() {

		public boolean onJsAlert(WebView view, String url,
								 String message, final JsResult result) {
			// Confirming at once and returning true dismisses every JavaScript alert without a
			// dialog, so alert() returns immediately in the page.
			result.confirm();
			return true;
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage cm) {
			// Returning false leaves console messages to the WebView's default handling.
			return false;
		}
	};


	@Override
	public void destroy() {
		// Detaches the WebView and close button from this layout.
		removeAllViews();
	}

	@Override
	public void setAdListener(FoxListener listener) {
		this.listener = listener;
	}

	@Override
	public void update(String key, Object value, int adType) {
		// Only ad type 5 with the reward key reaches the listener. value must be a String, or the
		// cast throws ClassCastException.
		switch (adType) {
			case 5:
				switch (key) {
					case "KEY_AD_CALLBACK_AD_REWARD":
						if (listener != null && adType == 5) {
							listener.onAdReward((String) value);
						}
						break;
				}
				break;
		}
	}
}
