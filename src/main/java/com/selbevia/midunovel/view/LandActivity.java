/*
 * Full-screen in-app browser that opens the address passed in the launching intent, under a title
 * bar with a back control. onCreate reads the intent extra, wires the back control, adds a thin
 * progress bar to the fragmentLayout container, then calls initWebView. initWebView builds and
 * configures a FoxSdkWebView and attaches a chrome client that drives the progress bar. It also
 * attaches a view client that shortens the page title into the bar and routes link clicks, then
 * loads the address. The on-screen back control and the hardware back key both go through back(),
 * which walks the WebView history before closing the activity.
 */
package com.selbevia.midunovel.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbevia.midunovel.base.util.FoxBaseCommonUtils;
import com.selbevia.midunovel.base.util.FoxBaseUtils;
import com.selbevia.midunovel.view.video.utils.FoxSdkWebView;

public class LandActivity extends AppCompatActivity {
    private FoxSdkWebView mWebView = null;
    /**
     * Intent extra under which callers pass the page address; if it is missing, mWebUrl stays null
     * and initWebView loads nothing.
     */
    public static final String BUNDLE_KEY_URL = "BUNDLE_KEY_URL";
    String mWebUrl;
    private ProgressBar mProgressBar = null;
    private FrameLayout frameLayout;
    private String mTitle;
    private TextView mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fox_land_activity);
        try {
            if (getIntent() != null) {
                mWebUrl = getIntent().getStringExtra(BUNDLE_KEY_URL);
                frameLayout = findViewById(R.id.fragmentLayout);
                mTextView = findViewById(R.id.browser_controller_title);
                findViewById(R.id.browser_controller_back).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        back();
                    }
                });
                // Inflated without a parent and then added full width and mBarHeight tall;
                // COMPLEX_UNIT_PX means the value is taken as raw pixels, so 5 stays 5 pixels on
                // every screen density.
                mProgressBar = (ProgressBar) View.inflate(this, R.layout.fox_progress_horizontal, null);
                mProgressBar.setMax(100);
                mProgressBar.setProgress(0);
                frameLayout.addView(mProgressBar, RelativeLayout.LayoutParams.MATCH_PARENT,
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, mBarHeight, getResources().getDisplayMetrics()));

                initWebView(mWebUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Field initializers run at construction, so this is already 5 when onCreate reads it even
     * though it is declared below that method.
     */
    private int mBarHeight = 5;


    private void initWebView(String webUrl) {
        // Created in code rather than from the layout, so it exists only once onCreate reaches
        // this point; back() and the callbacks null-check it for that reason.
        mWebView = new FoxSdkWebView(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        }

        //设置启用JavaScript执行。默认的是false。
        mWebView.getSettings().setJavaScriptEnabled(true);
        //WebView的滚动条显示模式为SCROLLBARS_INSIDE_OVERLAY
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        //不使用缓存
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        mWebView.getSettings().setBuiltInZoomControls(false);

        //设置这个属相可支持多窗体
        mWebView.getSettings().setSupportMultipleWindows(true);
        //缩放至屏幕的大小
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setSupportZoom(false);

        // setSafeBrowsingEnabled exists only from API 26, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mWebView.getSettings().setSafeBrowsingEnabled(false);
        }
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        //开启DomStorage
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setTextZoom(100);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets audio and video start without a tap; guarded because the call needs API 17.
            mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        String ua = mWebView.getSettings().getUserAgentString();
        // A fixed marker is appended to the stock user agent with no separator, so servers see it
        // glued to the end of the default string.
        mWebView.getSettings().setUserAgentString(ua + "duiba881");
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Index 0 places the WebView beneath the progress bar added earlier, so the bar draws on
        // top of the page.
        frameLayout.addView(mWebView, 0, layoutParams);
        // If the container converts the params to its own layout type, this cast throws and the
        // BELOW rule is skipped without notice.
        try {
            ((RelativeLayout.LayoutParams) mWebView.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.ll_browser_controller);
        } catch (Exception e) {

        }

        //进度条
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Nullable
            @Override
            public Bitmap getDefaultVideoPoster() {
                Bitmap bitmap = null;
                try {
                    // Supplies the video_poster drawable as the poster image for video elements; a
                    // decoding failure returns null.
                    bitmap = BitmapFactory.decodeResource(FoxBaseUtils.getApp().getResources(), R.drawable.video_poster);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return bitmap;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                try {
                    if (mProgressBar != null) {
                        // At 100 the bar is hidden; any lower value shows it again, so a new
                        // navigation brings it back, e.g. 40 shows the bar at 40 of a max of 100.
                        if (newProgress == 100) {
                            mProgressBar.setVisibility(View.GONE);
                        } else {
                            mProgressBar.setVisibility(View.VISIBLE);
                            mProgressBar.setProgress(newProgress);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        //设置缺省的WebViewClient，重载它的shouldOverrideUrlLoading(WebView, String)方法，
        //让点击链接后由自己的WebVIew来响应。
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    if (mWebView != null) {
                        mTitle = mWebView.getTitle();
                        if (!TextUtils.isEmpty(mTitle)) {
                            // Titles of 9 or more characters are cut to their first 7 plus "...",
                            // e.g. "Chapter Twelve" (14 chars) becomes "Chapter..."; an
                            // 8-character title is shown whole, and an empty title leaves the
                            // previous text.
                            if (mTitle.length() >= 9) {
                                if (mTextView != null) {
                                    mTextView.setText(mTitle.substring(0, 7) + "...");
                                }
                            } else {
                                if (mTextView != null) {
                                    mTextView.setText(mTitle);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if (url == null) {
                        return false;
                    }
                    // If the base client claims the URL, its decision stands; otherwise the scheme
                    // decides below.
                    if (super.shouldOverrideUrlLoading(view, url)) {
                        return true;
                    }
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        // From API 26, returning false lets this WebView load http(s) links
                        // itself; on older versions the link is loaded into the same WebView
                        // explicitly and the event is consumed, so links never leave the activity.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            return false;
                        }
                        if (mWebView != null) {
                            mWebView.loadUrl(url);
                        }
                        return true;
                    }

                    // Any non-web scheme is handed to FoxBaseCommonUtils.startActivity with the
                    // application context and is never loaded in the page.
                    FoxBaseCommonUtils.startActivity(FoxBaseUtils.getApp(), Uri.parse(url));
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached only after an exception; returning true stops the WebView from loading
                // the URL.
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every certificate error cancels the load, so a page whose certificate fails
                // never displays.
                handler.cancel();
            }
        });
        // A null or empty address leaves the WebView blank.
        if (!TextUtils.isEmpty(webUrl)) {
            mWebView.loadUrl(webUrl);
        }
    }


    /**
     * 浏览器返回按钮点击事件
     */
    public void back() {

        // One step back through page history per press; the activity finishes only when there is
        // no history left, or if the WebView was never created.
        if (mWebView != null) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here, so the default back handling never runs for it;
        // all other keys go to the superclass.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                back();
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

}
