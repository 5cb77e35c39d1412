/*
 * WebView whose loadUrl remembers the last page, so pause can swap in a local placeholder page and
 * resume can reload the remembered one. setInVideoScreen switches onMeasure between the parent's
 * sizing and a height fixed by the aspect ratio.
 */
package com.belvato;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CustomWebView extends WebView
{
	/**
	 * When true, onMeasure forces the height to width / AppInfo.ASPECT_RATIO.
	 */
	private boolean inVideoScreen = false;
	/**
	 * Set only by loadUrl and read by resume.
	 */
	private String currentURL;

	public CustomWebView(Context context)
	{
		super(context);
	}

	public CustomWebView(Context context, AttributeSet attribs)
	{
		super(context, attribs);
	}

	public CustomWebView(Context context, AttributeSet attribs, int defaultStyle)
	{
		super(context, attribs, defaultStyle);
	}

	public CustomWebView(Context context, AttributeSet attribs, int defaultStyle, boolean privateBrowsing)
	{
		super(context, attribs, defaultStyle);
	}
	
	public void setInVideoScreen(boolean inVideo) {
		inVideoScreen = inVideo;
	}
	
	@Override
	public void loadUrl(String url) {
		super.loadUrl(url);
		currentURL = url;
	}
	
	
	public void pause(){
		// The placeholder bypasses loadUrl, so currentURL keeps the real page for resume().
		super.loadUrl("file:///android_asset/appIsPaused.html");
	}
	
	public void resume() {
		// currentURL is still null if loadUrl was never called before this.
		loadUrl(currentURL);
	}
	
	/**
	 * The empty body skips WebView's own scroll-change handling.
	 */
	@Override
	protected void onScrollChanged (int currHoriz, int currVert, int oldHoriz, int oldVert) { 
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		if(inVideoScreen) {
			int specWidth = MeasureSpec.getSize(widthMeasureSpec);
			float specHeightFactor = (specWidth / AppInfo.ASPECT_RATIO);
			int specHeight = (int)specHeightFactor;
			// EXACTLY, unlike the AT_MOST in CustomVideoView, fixes the height whatever the
			// content needs.
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.EXACTLY));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
