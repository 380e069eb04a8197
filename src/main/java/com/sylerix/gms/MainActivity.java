/*
 * Hosts every screen of the flow. It shares itself with the states, builds a StateController that
 * picks and shows the first state, and passes pause, resume and destroy on to the registered
 * state. A new intent runs the state choice again, so the screen reflects the current download and
 * files.
 */
package com.sylerix.gms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sylerix.gms.installer.DeviceUtils;

public class MainActivity extends Activity {
	private StateController controller = null;
	private LifecycleListener lifecycleListener = null;
	/**
	 * True between onResume and onPause.
	 */
	private boolean showing = false;

	public boolean isShow(){
		return showing;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeviceUtils.getSignatureType(this);
		// Must come before controller.init, because states read BaseState.activity while they set
		// up their views.
		BaseState.setActivity(this);		
		controller = new StateController(this);
		Intent intent = this.getIntent();
		controller.fromNotify = intent.getBooleanExtra("from_notify", false);
		controller.init();
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		controller.fromNotify = intent.getBooleanExtra("from_notify", false);
		controller.init();
	}

	protected void onDestroy() {
		super.onDestroy();
		if (lifecycleListener != null)
			lifecycleListener.destroy();
		controller = null;
	}

	protected void onPause() {
		super.onPause();
		showing = false;
		if (lifecycleListener != null)
			lifecycleListener.pause();
	}

	protected void onResume() {
		super.onResume();
		showing = true;
		if (lifecycleListener != null) {
			lifecycleListener.resume();
		}
	}

	public void loadUrl(String url) {
	}

	public void setLifecycleListener(LifecycleListener lifecycleListener) {
		this.lifecycleListener = lifecycleListener;
	}
}
