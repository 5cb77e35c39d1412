/*
 * Wraps VideoView so that its measured height is capped at the width divided by
 * AppInfo.ASPECT_RATIO, and shows a play overlay as the background while paused, clearing it when
 * playback starts.
 */
package com.belvato;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class CustomVideoView extends VideoView {

	//the context
	private Context c;

	public CustomVideoView(Context context) {
		super(context);
		c = context;
	}
	public CustomVideoView(Context context, AttributeSet attribs) {
		super(context, attribs);
		c = context;
	}
	public CustomVideoView(Context context, AttributeSet attribs, int defaultStyle) {
		super(context, attribs, defaultStyle);
		c = context;
	}

	public int getCurrentVideoPosition () {
		return super.getCurrentPosition();
	}

	public int getVideoDuration() {
		return super.getDuration();
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	} 

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		int specWidth = MeasureSpec.getSize(widthMeasureSpec);
		// Height is capped at width / ASPECT_RATIO, and AT_MOST lets the player be shorter than
		// that but never taller.
		float specHeightFactor = (specWidth / AppInfo.ASPECT_RATIO);
		int specHeight = (int)specHeightFactor;
		getResources().getConfiguration();
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(specHeight, MeasureSpec.AT_MOST));
	}
	
	
	@Override
	public void pause() {
		super.pause();
		// The overlay stays as the background while stopped, and both start methods clear it by
		// passing resource 0.
		this.setBackgroundResource(R.drawable.play_overlay);
	}
	
	@Override
	public void start() {
		super.start();
		this.setBackgroundResource(0);
	}
	
	public void start(int seekTo) {
		// Seeking before starting makes playback begin at the given position rather than where it
		// last stopped.
		super.seekTo(seekTo);
		super.start();
		this.setBackgroundResource(0);
	}

}
