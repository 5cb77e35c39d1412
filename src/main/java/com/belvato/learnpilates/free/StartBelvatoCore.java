package com.belvato.learnpilates.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.belvato.BelvatoCore;

/**
 * Launcher entry point that only forwards to BelvatoCore.
 */
public class StartBelvatoCore extends Activity {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("TAG", "Starting BelvatoCore");
        
        Intent belvatoCoreIntent = new Intent(this, BelvatoCore.class);
        
        startActivity(belvatoCoreIntent);
        // Finishing right after the launch removes this activity from the back stack, so pressing
        // back in BelvatoCore never returns here.
        finish();
        
    }
}
