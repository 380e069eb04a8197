/*
 * Callbacks that MainActivity forwards from its own pause, resume and destroy to the state
 * registered last.
 */
package com.sylerix.gms;

public interface LifecycleListener {
    void pause();
    
    void resume();
    
    void destroy();
    
}
