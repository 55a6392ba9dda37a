/*
 * Renders a stored screen to a complete HTML page string. render loads the Screen row by name,
 * parses its JSON and builds a template from a fixed page skeleton plus the screen's processed
 * CSS. It then fills CONTENT from the screen's first html block, sets the three class placeholders
 * to no_bg and outputs the main block. CSS and HTML get the same treatment: resource placeholders
 * written as [[key]] become cached local URIs or the original URLs, then any text containing %% is
 * localized. render returns null when no screen matches or any step throws.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.net.Uri;

import com.talnora.android.followme.DataClasses.CoreAppsDatabase;
import com.talnora.android.followme.DataClasses.Screen;
import com.talnora.android.followme.Template.Template;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenRenderEngine {

	Context ctx;
	public ScreenRenderEngine(Context ctx){
		this.ctx = ctx;
	}
	/**
	 * Keys of replacements are literal substrings, swapped into the html block before resource
	 * substitution and localization.
	 */
	public String render(String screenName, Map<String, String> replacements) {
		final String renderedContent;
		try {
			CoreAppsDatabase ormDatabase = CoreAppsDatabase.getInstance(ctx);
			Screen screen = ormDatabase.load(Screen.class, "name = ?", new String[] {screenName});
			if(screen != null){
				JSONObject screenJson = new JSONObject(screen.json);
				Template tpl = FMTemplateTheme.getTemplateFromString(ctx, screenName, getEmptyTemplateSrc(), parseScreenCSS(screenJson), true, false);
				renderHtmlBlock(tpl, screenJson, replacements);
				tpl.assign("TMPLHTMLCLASS", "no_bg");
				tpl.assign("TMPLHTMLBODYCLASS", "no_bg");
				tpl.assign("TMPLBODYCLASS", "no_bg");
				tpl.parse("main");
				renderedContent = tpl.out();
			} else {
				renderedContent = null;
			}
			
		} catch (Exception e){
			// Any failure, malformed JSON included, is printed and becomes a null result, the same
			// as a missing screen.
			e.printStackTrace();
			return null;
		}
        return renderedContent;
		
	}
	protected String getEmptyTemplateSrc(){
		// Skeleton wrapped in a main block. render assigns the three class placeholders and
		// CONTENT, while the {TITLE} and {CSS} slots are not assigned in this class.
		return "<!-- BEGIN: main --><!DOCTYPE html> <html class=\"{TMPLHTMLCLASS}\"><head>   <meta charset=\"utf-8\">   <meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\">   <title>{TITLE}</title>   <style type=\"text/css\">{CSS}</style>   <script src=\"[[jquery]]\"></script></head><body class=\"{TMPLHTMLBODYCLASS}\">   <div class=\"template_body {TMPLBODYCLASS}\">       {CONTENT}   </div></body></html><!-- END: main -->";
	}
	protected String parseScreenCSS(JSONObject screen){
        // We have a screen JSON
        String css = screen.optString("css");
        // optString gives an empty string for a missing key and the text null for a JSON null
        // value. Both skip resource substitution, and the null text becomes no CSS at all.
        if(css.equalsIgnoreCase("null")){css = null;}
        if(css != null && css.length() > 0 && screen.has("resources")){
            JSONObject resourcesJSON = screen.optJSONObject("resources");
            if(resourcesJSON != null && resourcesJSON.names() != null){
                // We have resources! Replace their placeholders in the CSS!
                JSONArray resourceKeysJSON = resourcesJSON.names();
                for(int k=0; k<resourceKeysJSON.length(); k++){
                    String key = resourceKeysJSON.optString(k);
                    String originalURL = resourcesJSON.optString(key);
                    // For example, resources {"logo": url} turn every [[logo]] in the CSS into the
                    // cached file's URI. When no local copy is ready, url itself is used and
                    // caching of it is requested.
                    Uri localURL = ImageCaching.localURLForURL(ctx, originalURL, false);
                    if(localURL == null){
                        // The local file is not ready for use, just fall back to the original image URL
                        // and cache it for the next time.
                        ImageCaching.cacheURL(ctx, originalURL, null);
                        localURL = Uri.parse(originalURL);
                    }
                    css = css.replace("[["+key+"]]", localURL.toString());
                }
            }
        }
        // Localize
        if(css != null && css.contains("%%")){
            css = SyncEngine.localizeString(ctx, css);
        }
		return css;
	}
	
	protected void renderHtmlBlock(Template tpl, JSONObject screen, Map<String, String> replacements){
		
		JSONObject screenHtml = null;
		// Only the first block whose type is html is used; later html blocks and blocks of other
		// types are ignored.
		JSONArray content = screen.optJSONArray("content");
		for(int c=0; c<content.length(); c++) {
			JSONObject block = content.optJSONObject(c);
			String blockType = block.optString("type");
			if("html".equals(blockType)){
				screenHtml = block;
				break;
			}
		}
		String html = "";
		if(screenHtml != null){
			html = screenHtml.optString("content");
			if(html != null && replacements != null && replacements.size() > 0) {
				// Keys are applied in the map's iteration order, so a value that contains another
				// key may itself be replaced.
				for(String key : replacements.keySet()) {
					String val = replacements.get(key);
					html = html.replace(key, val);
				}
			}
            // Uses the same [[key]] substitution as parseScreenCSS, run after the caller's
            // replacements, so those replacements can also insert resource placeholders.
            if(html != null && html.length() > 0 && screen.has("resources")){
                JSONObject resourcesJSON = screen.optJSONObject("resources");
                if(resourcesJSON != null && resourcesJSON.names() != null){
                    // We have resources! Replace their placeholders in the HTML!
                    JSONArray resourceKeysJSON = resourcesJSON.names();
                    for(int k=0; k<resourceKeysJSON.length(); k++){
                        String key = resourceKeysJSON.optString(k);
                        String originalURL = resourcesJSON.optString(key);
                        Uri localURL = ImageCaching.localURLForURL(ctx, originalURL, false);
                        if(localURL == null){
                            // The local file is not ready for use, just fall back to the original image URL
                            // and cache it for the next time.
                            ImageCaching.cacheURL(ctx, originalURL, null);
                            localURL = Uri.parse(originalURL);
                        }
                        html = html.replace("[["+key+"]]", localURL.toString());
                    }
                }
            }
			if(html.contains("%%")){
				html = SyncEngine.localizeString(ctx, html);
			}
		}
		// With no html block, CONTENT is set to an empty string.
		tpl.assign("CONTENT", html);
	}
	
	
}
