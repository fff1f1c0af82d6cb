/*
 * Shows the "message" extra from the launching intent in two text views of the not_licensed
 * layout; quitApp just finishes the activity.
 */
package com.eldatro.saukintelli.protonobdpro2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import obd.saukintelli.com.x10obd.R;

public class NotLicensedActivity extends Activity {
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView (R.layout.not_licensed);
		
		Bundle extras = getIntent().getExtras(); 
		// The launching intent must carry extras, since getExtras returns null when there are
		// none.
		String message = extras.getString("message");
		((TextView) findViewById(R.id.message_text)).setText(message);		
		((TextView) findViewById(R.id.message_text2)).setText(message);
	}
	
	public void quitApp (View view) {
		finish();		
	}
}
