/*
 * Dialog that shows a feature-unlock screen in a WebView with no title and a translucent theme,
 * and sends entered codes to the unlock API. onCreateView sets up the WebView with a JavaScript
 * bridge named Android. init then starts RenderScreenTask, which builds the HTML in the background
 * from the "feature" argument and loads it on the main thread while starting a timer. Links with
 * host unlockFeature go to handleUnlock, which forwards the API result to the delegate from
 * setUnlockDelegate, and other links go to PanesURILauncher. Dismissal stops the timer, and the
 * activity from setActivity is used for every lookup.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.talnora.android.followme.ci2017peds.R;
import com.mivarix.paneslayout.PanesActivity;

import java.util.HashMap;
import java.util.Map;

public class FeatureUnlockFragment extends DialogFragment {
    public static final String CAPTION_CONTEXT = "ContextualHelp";
    private Activity activity;
    protected WebViewMod webView;
    protected Button closeBtn;
    /**
     * Keeps start and stop paired, so a second start or a stop without a start does nothing.
     */
    private boolean isTiming = false;
    private String timedAction;
    private String timedId;
    /**
     * Optional and may be null, in which case unlock results are only logged.
     */
    private SyncEngine.UnlockDelegate unlockDelegate;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setUnlockDelegate(SyncEngine.UnlockDelegate delegate) {
        this.unlockDelegate = delegate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webview_dialog, container, false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
        }

        webView = (WebViewMod) view.findViewById(R.id.webview);
        webView.setWebViewClient(new UnlockWebViewClient());
        webView.setWebChromeClient(new UnlockWebChromeClient());

        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDisplayZoomControls(false);
        // Exposes onLoadCheck to page script as Android.onLoadCheck. The bridge is registered
        // again in onPostExecute just before the HTML is loaded.
        webView.addJavascriptInterface(new UnlockJSInterface(activity, webView), "Android");

        closeBtn = (Button) view.findViewById(R.id.close);
        closeBtn.setText(SyncEngine.localizeString(activity, "Close"));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the close with the same feature argument that init rendered.
                String feature = getArguments().getString("feature");
                UserDatabase.logAction(activity, "Close pressed", feature);
                dismiss();
            }
        });

        init();

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Ends the timer started after rendering, and does nothing if rendering never finished or
        // produced no HTML.
        stopTiming();

    }

    protected void init() {
        // getArguments must be set with a "feature" string before the view is created.
        String feature = getArguments().getString("feature");
        new RenderScreenTask(feature).execute();
    }

    /**
     * Reads code and feature from the link query. For example, host unlockFeature with
     * ?code=1234&feature=x gives code "1234". The delegate is told first, whatever the outcome,
     * and then a failure is logged as an incorrect code.
     */
    protected void handleUnlock(Uri uri) {
        String code = uri.getQueryParameter("code");
        final String feature = uri.getQueryParameter("feature");
        UserDatabase.logAction(activity, "Submit code", feature);
        SyncEngine.callUnlockAPI(activity, code, feature, new SyncEngine.UnlockDelegate() {
            @Override
            public void unlockFinished(Context ctx, Boolean success, String[] availableFeatures) {
                if (unlockDelegate != null) {
                    unlockDelegate.unlockFinished(ctx, success, availableFeatures);
                }
                if (!success) {
                    UserDatabase.logAction(activity, "Incorrect code", feature);
                }
            }
        }, this);
    }

    /**
     * Starts timing at once with the current timedId, so setTimedId must be called first.
     */
    protected void setTimedAction(String action) {
        this.timedAction = action;
        startTiming();
    }

    protected void setTimedId(String id) {
        this.timedId = id;
    }

    /**
     * isTiming prevents a second start. UserDatabase is used when an abbreviation exists or the
     * activity is a ScreenRendererActivity, as in stopTiming; ShellStats otherwise.
     */
    protected void startTiming() {
        if (this.timedAction != null) {
            if (!isTiming) {
                isTiming = true;
                if (SyncEngine.abbreviation(activity) != null || activity instanceof ScreenRendererActivity) {
                    UserDatabase.timeAction(activity, timedAction, timedId, null);
                } else {
                    ShellStats.timeAction(activity, timedAction, timedId, null);
                }
            }
        }
    }

    /**
     * Chooses UserDatabase or ShellStats by the same test as startTiming, so a stop always reaches
     * the store that recorded the start.
     */
    public void stopTiming() {
        if (this.timedAction != null) {
            if (isTiming) {
                isTiming = false;
                if (SyncEngine.abbreviation(activity) != null || activity instanceof ScreenRendererActivity) {
                    UserDatabase.stopTimingAction(activity, timedAction, timedId, null);
                } else {
                    ShellStats.stopTimingAction(activity, timedAction, timedId, null);
                }
            }
        }
    }

    /**
     * Lets page script report whether it loaded, and a false report closes the dialog.
     */
    private class UnlockJSInterface extends GenericJavascriptInterface {
        public UnlockJSInterface(Activity activity, WebView webView) {
            super(activity, webView);
        }

        @JavascriptInterface
        public void onLoadCheck(boolean hasLoaded) {
            if (!hasLoaded) {
                dismiss();
            }
        }
    }

    class RenderScreenTask extends AsyncTask<Void, Void, String> {
        String feature;

        public RenderScreenTask(String feature) {
            this.feature = feature;
        }

        @Override
        protected String doInBackground(Void... params) {
            Map<String, String> replacements = new HashMap<String,String>();
            replacements.put("%%featureToUnlock%%", feature);
            String html = (new ScreenRenderEngine(activity)).render("featureUnlockScreenHTML",replacements);
            if (html == null) {
                html = SyncEngine.localizeString(activity, "featureUnlockScreenHTML", replacements);
            }
            return html;
        }

        @Override
        protected void onPostExecute(String html) {
            if (html != null) {
                webView.addJavascriptInterface(new UnlockJSInterface(activity, webView),"Android");
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                // The id is set before the action because setTimedAction starts timing immediately
                // with it.
                setTimedId(feature);
                setTimedAction("featureUnlockScreenHTML");
            } else {
                // No HTML from either source closes the dialog.
                dismiss();
            }
        }

    }

    private class UnlockWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            Log.d("FeatureUnlockFragment", cm.message());
            return true;
        }
    }

    public class UnlockWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Handles links only below Nougat, where this overload is the one used; from Nougat
            // on, the request overload below does the work. This path also dismisses after an
            // unlock, which the request overload does not.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Uri uri = Uri.parse(url);
                if (uri != null && "unlockFeature".equals(uri.getHost())) {
                    handleUnlock(uri);
                    dismiss();
                } else {
                    // The activity must be a PanesActivity, since the cast picks the active
                    // fragment to launch from.
                    Fragment current = ((PanesActivity)activity).getActiveFragment();
                    PanesURILauncher.launchUri(activity, uri, null, current);
                }
            }
            // Always true, so the WebView never navigates away from the rendered screen itself.
            return true;
        }

        @RequiresApi(api = Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            if (uri != null && "unlockFeature".equals(uri.getHost())) {
                handleUnlock(uri);
            } else {
                Fragment current = ((PanesActivity)activity).getActiveFragment();
                PanesURILauncher.launchUri(activity, uri, null, current);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }
}
