/*
 * Shows an information page in a WebView, loaded from an optional URL extra or else from a bundled
 * HTML asset. After each page load, the client retitles the toolbar for the terms page, or runs
 * JavaScript that fills the information page with the app version and the current
 * automatic-posting setting. Clicked links are handled by host: one loads the terms page in place,
 * one opens the introduction screen, one opens an email chooser, and any other link is dropped.
 * The page calls back through JsBridge to flip the stored posting setting, and the reload that
 * follows re-injects the new value.
 */
package com.evvotec.digipill.droid;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class InformationActivity extends BaseToolbarActivity {


    private static final String TAG = InformationActivity.class.getName();

    private WebView        webView;
    /**
     * Compared with the host of a clicked link in shouldOverrideUrlLoading; for example, a link
     * whose host is "terms" loads the terms asset.
     */
    private static String  termsHost  = "terms";
    private static String  introHost  = "intro";
    private static String  mailtoHost = "mailto";

    /**
     * Both toolbar buttons step back through the page history first, so leaving the terms page
     * returns to the information page; the activity finishes only when there is no history. Either
     * button may be missing from the layout, hence the null checks.
     */
    protected void setupNavigationButtons() {
        View.OnClickListener onClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack() == true) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        };

        View button = findViewById(R.id.image_action_button);
        if (button != null) {
            button.setOnClickListener(onClicked);
        }

        button = findViewById(R.id.image_action_back);
        if (button != null) {
            button.setOnClickListener(onClicked);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        setupNavigationButtons();
        setTitleWithColor(R.string.main_menu_information, R.color.color_pink);

        webView = (WebView)findViewById(R.id.web_information);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is needed both for the setVersion and setFBSetting calls injected after load
        // and for the page to reach the bridge below.
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new LocalWebViewClient());
        // Page scripts see the bridge under this name; its method is called off the UI thread, so
        // it posts its work back to the UI thread.
        webView.addJavascriptInterface(new JsBridge(), "digipillInterface");

        // The layout background shows behind the page.
        webView.setBackgroundColor(Color.TRANSPARENT);

        String mainUrl = null;
        Intent data = getIntent();
        // A missing or empty extra falls back to the bundled information page.
        if ((data != null) && (data.hasExtra("param_extra_url") == true)) {
            mainUrl = data.getExtras().getString("param_extra_url");
        }

        String loadUrl = mainUrl;
        if (TextUtils.isEmpty(loadUrl) == true) {
            loadUrl = "file:///android_asset/html/information.html";
        }

        webView.loadUrl(loadUrl);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean     handled = false;
        // The back key walks the page history like the toolbar buttons; only with nothing to go
        // back to does the default handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK == true) {
            if (webView.canGoBack() == true) {
                webView.goBack();
                handled = true;
            }
        }

        if (handled == false) {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    private class LocalWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, final String url) {
            Runnable update = new Runnable() {
                @Override
                public void run() {
                    // URLs are matched against exact asset paths, so a page opened from the URL
                    // extra gets no retitling or injected values.
                    if ("file:///android_asset/html/tandc.html".equals(url) == true) {
                        setTitleWithColor(R.string.terms_and_conditions, R.color.color_pink);
                    } else if ("file:///android_asset/html/information.html".equals(url) == true) {
                        try {
                            setTitleWithColor(R.string.main_menu_information, R.color.color_pink);

                            // For example, versionName 1.2 and versionCode 5 give the text
                            // 'Version: 1.2(5)'; Locale.ENGLISH keeps the digits ASCII on any
                            // device locale.
                            String  versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                            int     versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

                            String  script = String.format(Locale.ENGLISH, "javascript:setVersion('Version: %s(%d)');", versionName, versionCode);
                            boolean isAutomatic = new AppSettings(getApplicationContext()).isFbPostAutomatically();
                            int     resId = (isAutomatic == true ? R.string.enabled : R.string.disabled);
                            // Both javascript: snippets are joined into one URL so a single load
                            // runs both functions; the setting text is the localized enabled or
                            // disabled string.
                            script += String.format(Locale.ENGLISH, "javascript:setFBSetting(\"%s\");", getString(resId));

                            webView.loadUrl(script);
                        } catch (PackageManager.NameNotFoundException e) {
                            Log.e(TAG, "Error: " + e);
                        }
                    }
                }
            };
            runOnUiThread(update);
        }

        @Override
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
            Log.e(TAG, "WebView error code:" + errorCode + "," + description + "," + failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true for every URL keeps the WebView from following any link itself; a
            // host that matches none of the three does nothing.
            String  host = Uri.parse(url).getHost();
            if (termsHost.equals(host) == true) {
                view.loadUrl("file:///android_asset/html/tandc.html");
            } else if (introHost.equals(host) == true) {
                Intent launcher = new Intent(InformationActivity.this, IntroductionActivity.class);
                startActivity(launcher);
            } else if (mailtoHost.equals(host) == true) {
                Uri     uri = Uri.parse("mailto:support@app.example");
                // ACTION_SENDTO with a mailto URI offers only apps that can send email.
                Intent  sendmail = new Intent(Intent.ACTION_SENDTO);
                sendmail.setData(uri);
                Intent chooser = Intent.createChooser(sendmail, getString(R.string.send_email_using));
                startActivity(chooser);
            }
            return true;
        }
    }

    class JsBridge {
        @JavascriptInterface
        public void toggleFBSetting() {
            // Reads, flips and commits the stored flag, then reloads; the reload fires
            // onPageFinished again, which injects the updated text.
            Runnable onResult = new Runnable() {
                @Override
                public void run() {
                    AppSettings settings = new AppSettings(getApplicationContext());
                    boolean     fbPostAutomatically = settings.isFbPostAutomatically();
                    settings.setFbPostAutomatically(!fbPostAutomatically);
                    settings.commitEdits();
                    webView.reload();
                }
            };
            runOnUiThread(onResult);
        }
    }

}
