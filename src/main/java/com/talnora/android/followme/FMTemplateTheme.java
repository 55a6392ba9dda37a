/*
 * Builds HTML pages from theme templates and shows them in a WebView. The onCreate overloads set
 * up the WebView and load the named legacy template into tpl. finishParsingTemplate then parses
 * its "main" block and loads the output as inline HTML with JavaScript enabled. The static
 * getTemplate overloads and getTemplateFromString fetch or take template source, localize it,
 * replace [[name]] markers with theme resource URLs, and assign CSS and display variables. Link
 * clicks pass from the WebViewClient to shouldOverrideUrlLoading for routing, and each finished
 * load restores the scroll offset saved in onPause.
 */
package com.talnora.android.followme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.ci2017peds.R;
import com.rollbar.android.Rollbar;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that renders a theme Template into a WebView. Each instance keeps its own WebView.
 */
public class FMTemplateTheme extends TimedDualPaneActivity {
    protected WebViewMod webView;
    protected String src;
    /**
     * Vertical scroll offset saved in onPause and reapplied when a page finishes loading. It is 0
     * until the first pause, so the first load starts at the top.
     */
    protected int scrollPosition;
    /**
     * Becomes true when a load either finishes or reports an error, so it means the load ended,
     * not that it succeeded.
     */
    protected boolean fullyLoaded = false;
    protected ProgressDialog progressDialog;
    protected Template tpl;
    /**
     * Backs createUniqueImageName and is incremented before use, so the first name handed out is
     * img1.
     */
    private int imgCounter;
    /**
     * Static cache shared by all instances and filled on first use by getDeviceIdString.
     */
    private static String deviceIdString;


    /**
     * Passes a null caption context, so the legacy template is read from the default theme data
     * and not localized.
     */
    public void onCreate(Bundle savedInstanceState, String tplName) {
        onCreate(savedInstanceState, tplName, null);
    }

    /**
     * super.onCreate and setContentView must run before findViewById, or the WebView lookup has no
     * layout to search.
     */
    public void onCreate(Bundle savedInstanceState, String tplName, String captionContext) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_no_actionbar);
        webView = (WebViewMod) findViewById(R.id.webview);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new HTMLViewWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // File access from file URLs exists only from Jelly Bean on, so older devices skip it.
        if (Utils.apiLevelCheck(Build.VERSION_CODES.JELLY_BEAN))
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
        if (Utils.apiLevelCheck(Build.VERSION_CODES.HONEYCOMB)) {
            // Hides the on-screen zoom buttons. Pinch zoom stays available through the built-in
            // zoom controls and setSupportZoom.
            webView.getSettings().setDisplayZoomControls(false);
        }
        webView.getSettings().setSupportZoom(true);
        // Uses the legacy JSON overload with header and footer wrapped around the body. tpl stays
        // null if the theme JSON lacks a required key, because that overload returns null on
        // JSONException.
        tpl = getTemplate(this, tplName, true, captionContext);
    }

    @Override
    protected void onPause() {
        super.onPause();
        scrollPosition = webView.getScrollY();
    }

    /**
     * Returns true when the URL is consumed here, and false only for file: URLs, which the WebView
     * then loads itself. URLs with no scheme, and the schedule, speaker, exhibitor and event
     * schemes, are swallowed. URLs starting with the app scheme from SyncEngine go to
     * FMUriLauncher. mailto becomes a send intent. exhibitorcategory and attendee are swallowed.
     * Anything else, such as an http URL, also goes to FMUriLauncher.
     */
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        // Checked first because every equals call below would throw on a null scheme.
        if (uri.getScheme() == null) return true;
        if (uri.getScheme().equals("schedule") ||
                uri.getScheme().equals("speaker") ||
                uri.getScheme().equals("exhibitor") ||
                uri.getScheme().equals("event")
                ) {
            return true;
        } else if (url.startsWith(SyncEngine.urlscheme(this))) {
            FMUriLauncher.launchUri(this, Uri.parse(url), getSecondaryId());
        } else if (url.startsWith("file:")) {
            return false;
        } else {
            if (uri.getScheme().equals("mailto")) {
                MailTo mt = MailTo.parse(uri.toString());
                // Builds a plain-text send intent from the parsed recipient, subject and body.
                // EXTRA_EMAIL takes a String array, hence the one-element array.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                startActivity(i);
            } else if (uri.getScheme().equals("exhibitorcategory") || uri.getScheme().equals("attendee")) {
                // These schemes are consumed without launching anything
            } else {
                FMUriLauncher.launchUri(this, Uri.parse(url), getSecondaryId());
            }
        }
        return true;
    }

    /**
     * Empty hook for overriding. It is called last in onPageFinished, after the dialog is gone and
     * the scroll position is restored.
     */
    protected void pageFinishedLoading(WebView view, String url) {}

    /**
     * Prints page console messages to standard output. Returning true marks them as handled.
     */
    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            System.out.println(cm.message());
            return true;
        }
    }

    /**
     * Hands link decisions to the activity and brackets each load with a Loading dialog. Both
     * finish and error dismiss the dialog and set fullyLoaded.
     */
    public class HTMLViewWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (FMTemplateTheme.this.shouldOverrideUrlLoading(view, url)) return true;
            // Reached only for file: URLs, where the default WebViewClient behaviour decides.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            try {
                // show() throws BadTokenException if the activity window is gone. It is caught so
                // a late page start does not crash. A dialog from an earlier start (a redirect) is
                // dismissed first.
                dismissProgressDialog();
                // Indeterminate dialog with a localized title and no message. Being cancelable,
                // the back key can close it.
                progressDialog = ProgressDialog.show(FMTemplateTheme.this, SyncEngine.localizeString(FMTemplateTheme.this, "Loading..."), null, true);
                progressDialog.setCancelable(true);
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
            }
            super.onPageStarted(view, url, favicon);
        }

        /**
         * The field is cleared only after a showing dialog is dismissed. IllegalArgumentException
         * is caught and printed, so dismissing after the dialog's window is detached does not
         * crash.
         */
        public void dismissProgressDialog() {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dismissProgressDialog();
            super.onPageFinished(view, url);
            fullyLoaded = true;
            // Reapplies the offset saved in onPause, so returning to the activity lands at the
            // previous position.
            webView.scrollTo(0, scrollPosition);
            pageFinishedLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            dismissProgressDialog();
            // Set on error as well, so a failed load also counts as ended.
            fullyLoaded = true;
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * Requires a non-null tpl, so it depends on onCreate having found the template. A null base
     * URL gives the page about:blank as its base.
     */
    protected void finishParsingTemplate() {
        tpl.parse("main");
        String html = tpl.out();
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    /**
     * imageUrl is not used. Names come only from the counter, so each call yields a new name such
     * as img1, then img2, within one activity instance.
     */
    protected String createUniqueImageName(String imageUrl) {
        imgCounter++;
        return "img" + Integer.toString(imgCounter);
    }

    protected void scrollToBottom() {
        webView.pageDown(true);
    }

    protected void updateImageWithSrcURL(String name, String imageUrl) {
        // Sets the element's src through a javascript: URL. Neither name nor imageUrl may contain
        // a single quote, since both are pasted inside single-quoted JavaScript strings.
        webView.loadUrl("javascript:document['" + name + "'].src='"+imageUrl+"';");
    }

    /*
    //	Template methods
    */
    public static Template getTemplate(Context ctx, String captionContext) {
        // Defaults to the primary template type with no object id and no background.
        return getTemplate(ctx, captionContext, null, null);
    }
    
    /**
     * Replaces each [[name]] marker, where name holds letters, digits, _, - or ., with
     * SyncEngine's resource URL for that name and objectId. Everything else is copied unchanged,
     * and null input returns null. Example: "a[[logo.png]]b" becomes "a", then the URL, then "b".
     * In "[[x y]]" the space stops the scan, so "[[x" is copied and the rest is kept as text.
     */
    private static String replaceResourceAndVariables(Context ctx, String src, String objectId) {
        if (src != null) {
            StringBuilder output = new StringBuilder();
            int currentPos = 0;
            while (currentPos < src.length()) {
                int nextOpenBrackets = src.indexOf("[[", currentPos);
                if (nextOpenBrackets < 0) {
                    output.append(src.substring(currentPos, src.length()));
                    break;
                } else {
                    output.append(src.substring(currentPos, nextOpenBrackets));
                    int nextCloseBrackets = nextOpenBrackets + 2;
                    boolean closedBrackets = false;
                    // Stops one character before the end, so charAt(nextCloseBrackets + 1) stays
                    // in bounds.
                    while (nextCloseBrackets + 1 < src.length()) {
                        char chr = src.charAt(nextCloseBrackets);
                        if (!((chr >= 'a' && chr <= 'z') || (chr >= 'A' && chr <= 'Z') || (chr >= '0' && chr <= '9') || (chr == '_') || (chr == '-')|| (chr == '.'))) {
                            if (chr == ']' && src.charAt(nextCloseBrackets + 1) == ']') {
                               closedBrackets = true; 
                            }
                            break;
                        }
                        nextCloseBrackets++;
                    }

                    if (closedBrackets) {
                        String name = src.substring(nextOpenBrackets + 2, nextCloseBrackets);
                        String url = SyncEngine.getThemeResourceUrl(ctx, name, objectId);
                        output.append(url);
                        // Skips past the closing "]]" so it is not copied.
                        currentPos = nextCloseBrackets + 2;
                    } else {
                        output.append(src.substring(nextOpenBrackets, nextCloseBrackets));
                        // Resumes at the character that stopped the scan so it is examined again.
                        // In "[[a[[b]]" the second "[[" is still found and replaced.
                        currentPos = nextCloseBrackets;
                    }
                }
            }
            src = output.toString();
        }
        return src;
    }

    public static Template getTemplate(Context ctx, String captionContext, String templateType, String objectId) {
        return getTemplate(ctx, captionContext, templateType, objectId, false);
    }

    /**
     * When templateType is null it becomes "primary". Source is localized only for a non-empty
     * captionContext, and CSS is assigned only when non-null. Any exception is printed and
     * reported to Rollbar. The result is then null, or a partly set-up template if the failure
     * came after construction.
     */
    public static Template getTemplate(Context ctx, String captionContext, String templateType, String objectId, boolean includeBackground) {
        if (templateType == null) templateType = "primary";
        Template template = null;
        try {
            String templateSrc = SyncEngine.getThemeTemplate(ctx, templateType);
            if (captionContext != null && captionContext.length() > 0) {
                templateSrc = SyncEngine.localizeTemplate(ctx, templateSrc, captionContext);
            }
            String css = SyncEngine.getObjectThemeCss(ctx, objectId);
            templateSrc = replaceResourceAndVariables(ctx, templateSrc, objectId);
            css = replaceResourceAndVariables(ctx, css, objectId);
            template = new Template(templateSrc);
            if (css != null) template.assign("CSS", css);
            if (Utils.isBlackBerry(ctx)) template.assign("ISBLACKBERRY", "true");
            setTemplateDisplay(ctx, template, includeBackground);
        } catch (Exception e) {
            e.printStackTrace();
            Rollbar.reportException(e);
        }
        return template;
    }

    /**
     * Same pipeline as getTemplate but with caller-supplied source. CSS is the default theme CSS
     * (or empty) followed by additionalCss, and it is assigned even when empty. Resources are
     * resolved with a null object id, and no BlackBerry flag is set.
     */
    public static Template getTemplateFromString(Context ctx, String captionContext, String templateSrc, String additionalCss, boolean includeBackground, boolean includeDefaultCss) {
        Template template = null;
        try {
            if (captionContext != null && captionContext.length() > 0) {
                templateSrc = SyncEngine.localizeTemplate(ctx, templateSrc, captionContext);
            }
            String css = includeDefaultCss ? SyncEngine.getDefaultThemeCss(ctx) : "";
            if (additionalCss != null) {
                css = css + additionalCss;
            }
            templateSrc = replaceResourceAndVariables(ctx, templateSrc, null);
            css = replaceResourceAndVariables(ctx, css, null);
            template = new Template(templateSrc);
            template.assign("CSS", css);
            setTemplateDisplay(ctx, template, includeBackground);
        } catch (Exception e) {
            e.printStackTrace();
            Rollbar.reportException(e);
        }
        return template;
    }
    
    // Legacy support
    public static Template getTemplate(Context ctx, String templateName, boolean headerAndFooter, String captionContext) {

        Template template = null;
        try {
            JSONObject tplSource;
            if (captionContext != null && captionContext.length() > 0) {
                tplSource = new JSONObject(SyncEngine.getThemeData(ctx, captionContext));
            } else {
                tplSource = new JSONObject(SyncEngine.getThemeData(ctx));
            }
            String footer = tplSource.getString("footer");
            String css = SyncEngine.getThemeCSS(ctx);
            JSONObject templates = tplSource.getJSONObject("templates");
            String header = tplSource.getString("header");
            String body = templates.getString(templateName);
            String src;
            if (headerAndFooter) {
                // With headerAndFooter the body is wrapped, in the order header, body, footer.
                src = header + body + footer;
            } else {
                src = body;
            }
            if (captionContext != null && captionContext.length() > 0) {
                src = SyncEngine.localizeTemplate(ctx, src, captionContext);
            }
            JSONObject resources = tplSource.getJSONObject("resources");
            Iterator<String> iter = resources.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String newUrl = SyncEngine.getThemeResourceUrlLegacy(ctx, key);
                newUrl = "file:///" + newUrl;
                src = src.replace("[[" + key + "]]", newUrl);
                
                if (css != null) css = css.replace("[[" + key + "]]", newUrl);
            }
            template = new Template(src);
            template.assign("CSS", css);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return template;
    }
    
    /**
     * mainWidth is half the width left beside the message center on a panes tablet, and the full
     * width otherwise. Example: a 1280 px screen with a 320 px center gives (1280 - 320) / 2 =
     * 480.
     */
    private static void setTemplateDisplay(Context ctx, Template template, boolean includeBackground) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        boolean isPanesTablet = Utils.isPanesTablet(ctx);
        int messageCenterWidth = MessageCenterFragment.getMessageCenterWidth(ctx);
        float mainWidth = isPanesTablet ? (metrics.widthPixels - (float)messageCenterWidth) / (float)2.0 : metrics.widthPixels;
        // Use the theme overided percentages if present. Otherwise calc it. 
        String tabletPercent = (SyncEngine.getThemeVariable(ctx,"mc-view-width-tablet-pcnt") != null) ? SyncEngine.getThemeVariable(ctx,"mc-view-width-tablet-pcnt").value : Float.toString((float)messageCenterWidth/metrics.widthPixels);
        String singlePercent = (SyncEngine.getThemeVariable(ctx,"mc-view-width-pcnt") != null) ? SyncEngine.getThemeVariable(ctx,"mc-view-width-pcnt").value : Float.toString((float)messageCenterWidth/metrics.widthPixels);
        // Assign template vars.
        template.assign("MCTABLETPCNT",tabletPercent); 
        template.assign("MCSCREENPCNT",singlePercent); 
        // Without a background, the html, html-body and body class variables all get no_bg.
        if (!includeBackground) {
            template.assign("TMPLHTMLCLASS", "no_bg");
            template.assign("TMPLHTMLBODYCLASS", "no_bg");
            template.assign("TMPLBODYCLASS", "no_bg");
        }
        template.assign("ANDROIDTYPE", isPanesTablet ? "android-split" : "android");
        template.assign("ANDROIDSCREENDENSITY", Integer.toString(metrics.densityDpi));
        template.assign("MAINNAVPIXELSIZE", Integer.toString(Math.round(mainWidth)));
        template.assign("DEVICEIDSTRING", getDeviceIdString());
    }

    /**
     * Joins brand, model and SDK level with commas, so SDK level 26 ends the string in ",26". It
     * is built on the first call only, and later calls return the cached value.
     */
    private static String getDeviceIdString() {
        if (deviceIdString != null) {
            return deviceIdString;
        }
        deviceIdString = SyncEngine.getDeviceBrand() +
                "," + SyncEngine.getDeviceModel() +
                "," + Build.VERSION.SDK_INT;
        return deviceIdString;
    }
}
