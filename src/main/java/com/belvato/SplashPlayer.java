package com.belvato;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Plays the splash video once; when it ends, hands its result back to BelvatoCore and finishes.
 */
public class SplashPlayer extends Activity implements MediaPlayer.OnCompletionListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		VideoView splashVideoView = (VideoView) findViewById(R.id.splashVideoView);
		splashVideoView.setOnCompletionListener(this);
		// An android.resource URI built from the package name and the raw resource id, so the
		// video is read from the app's own resources.
		splashVideoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.splash));
		splashVideoView.start();
	}

	public void onCompletion(MediaPlayer mp) {
		// The result goes back only to a caller that started this activity for a result.
		setResult(RESULT_OK);
		finish();
	}
}
