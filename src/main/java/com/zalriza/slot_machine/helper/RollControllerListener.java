package com.zalriza.slot_machine.helper;

/**
 * Callbacks run on the controller's Handler thread, in order of registration.
 */
public interface RollControllerListener {

    /**
     * Called when rotation is really stopped, not when stopSlowly()
     * is called. This, because some time is needed, until all
     * rollers stop exactly on symbols, not keeping only part of it inside
     * viewer.
     */
    void onSpinEnd(int[][] imageIds);
    
    /**
     * Called when rollers reach max speed.
     */
    void onReachMaxSpeed();

}
