/*
 * Reads the controller's current state at click time instead of holding on to one state.
 */
package com.sylerix.gms;

import android.view.View;

class ButtonClickListener implements View.OnClickListener {
	ButtonClickListener(StateController stateController) {
		controller = stateController;
	}

	public void onClick(View view) {
		controller.currentState.onButtonClick();
	}

	final StateController controller;
}
