/*
 * Base activity that shows web content in a WebView and exposes a JavaScript interface object to
 * the page. onCreate finishes the activity at once when the starting intent asks for it; otherwise
 * content appears only after showWebView is called with the interface, its script name and the
 * url. allowLandscapeOnLargeScreensOnly sets the allowed orientation from the screen's smaller
 * dimension.
 */
package com.sybero.insights;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.sybero.insights.Debug.ErrorManager;

public class WebViewActivityPrototype extends Activity
{
    /**
     * Set by showWebView, which makes a new view on each call.
     */
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        try
        {
            //close immediately after start if requested by the intent:
            if(getIntent().getBooleanExtra("close_activity_immediately_after_start",false)==true)
            {
                finish();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            ErrorManager.log(this,"Undefined Error",e);    
        }
    }
    
    /**
     * Enables JavaScript and file access and registers the interface object, so page scripts reach
     * it under interface_name. The cache is cleared before loading, so the url is not served from
     * earlier cached content.
     */
    public void showWebView(Object web_view_interface,String interface_name, String content_url, boolean fullscreen)
    {
        try
        {
            webView = new WebView(this);
            
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true); 
            webView.addJavascriptInterface(web_view_interface,interface_name);
            webView.clearCache(true);
            webView.loadUrl(content_url);
            
            // let this web view load the app's own pages itself; any other url opens in the browser, away from the interface:
            webView.setWebViewClient
            (
                new WebViewClient() 
                {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) 
                    {
                        if(urlNewString.startsWith("file:")) return false;
                        try
                        {
                            // If no activity can open the url, the exception is logged and true is
                            // still returned, so the web view does not load it either.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString)));
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            ErrorManager.log(WebViewActivityPrototype.this,"Undefined Error",e);
                        }
                        return true;
                    }
                }
            );
            
            // Fullscreen uses the web view directly as the content with a no-action-bar theme;
            // otherwise the view is wrapped in a LinearLayout sized to its content.
            if(fullscreen)
            {
                setTheme(android.R.style.Theme_DeviceDefault_NoActionBar);
                setContentView(webView);
            }
            else
            {
                LinearLayout web_view_layout = new LinearLayout(this);
                web_view_layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                web_view_layout.addView(webView);
                setContentView(web_view_layout);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            ErrorManager.log(this,"Undefined Error",e);
        }
    }
    
    /**
     * The smaller screen dimension in dp decides: below 600 locks the screen to portrait,
     * otherwise any orientation is allowed. E.g. 360x640 gives 360 and locks portrait; 800x1280
     * gives 800 and leaves the orientation unspecified.
     */
    public void allowLandscapeOnLargeScreensOnly()
    {
        try
        {
            float[] screen_size = Functions.getScreenDimensionsDp(this);
            float min_size = Math.min(screen_size[0], screen_size[1]);
            if(min_size<600)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            else
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            ErrorManager.log(this,"Undefined Error",e);
        }
    }
}
