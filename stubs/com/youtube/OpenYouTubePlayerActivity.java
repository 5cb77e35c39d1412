package com.youtube;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the YouTube player activity, which is not served here: it plays nothing and shows
 * which video the ytv://&lt;video id&gt; intent asked for.
 */
public class OpenYouTubePlayerActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView videoText = new TextView(this);
		videoText.setText("YouTube video " + getIntent().getData().getHost());
		setContentView(videoText);
	}
}
