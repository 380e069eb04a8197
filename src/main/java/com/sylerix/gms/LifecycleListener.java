package com.sylerix.gms;

public abstract interface LifecycleListener {
    public abstract void pause();
    
    public abstract void resume();
    
    public abstract void destroy();
    
}
