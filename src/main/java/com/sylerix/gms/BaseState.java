/*
 * Base for the screens of the install flow: the static fields are shared by every state, and each
 * hook does nothing until a subclass overrides it.
 */
package com.sylerix.gms;

import android.content.Context;
import android.widget.Button;

public abstract class BaseState {
    /**
     * StateController.chooseState fills context and controller; MainActivity fills activity
     * through setActivity.
     */
    protected static Context context = null;
    protected static MainActivity activity = null;
    protected static StateController controller = null;
    
    public static void setActivity(MainActivity _activity)
    {
		activity = _activity;
	}
    
    public void onButtonClick()
    {
	}
	
	public void goToNextState()
	{
	}
    
    public void setupView()
    {
    }
    
    public void pause() {
    }
    
    public void resume() {
    }
    
    public void finish() {
    }
    
    public Button getStartButton()
    {
    	return null;
    }    
}
