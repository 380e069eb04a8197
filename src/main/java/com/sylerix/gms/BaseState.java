package com.sylerix.gms;

import android.content.Context;
import android.widget.Button;

public abstract class BaseState {
    protected static Context context = null;
    protected static MainActivity activity = null;
    protected static StateController controller = null;
    
    public static void setActivity(MainActivity _activity)
    {
		activity = _activity;
	}
    
    public void onButtonClick()
    {
		return;
	}
	
	public void goToNextState()
	{
		return;
	}
    
    public void setupView()
    {
    	return;
    }
    
    public void pause() {
    	return;
    }
    
    public void resume() {
    	return;
    }
    
    public void finish() {
    	return;
    }
    
    public Button getStartButton()
    {
    	return null;
    }    
}
