/*
 * Drives a group of reels through a spin on the thread that created it, using a Handler that
 * reruns a Runnable every 20 ms. rotateDefault starts the run: all reels accelerate to top speed,
 * keep moving for a fixed time, then come to rest one after another from the first. stopSlowly
 * jumps straight to that last phase. Listeners hear when top speed is reached and, after the last
 * reel stops, get the centered image ids of every reel.
 */
package com.zalriza.slot_machine.helper;

import android.os.Handler;

import com.zalriza.slot_machine.view.Roller;

import java.util.ArrayList;
import java.util.List;

public class RollController {
    private List<RollControllerListener> listeners;
    private List<Roller> rollers;
    
    private RotaterDefault rotater;
    private Handler handler;
    private boolean rotating;
    /**
     * Milliseconds of full-speed movement remaining, reset by each rotateDefault call.
     */
    private int timeLeft;
    
    private static final int TIME_ROTATE_DEFAULT = 3000;

    public RollController() {
        this.listeners = new ArrayList<RollControllerListener>();
        this.rollers = new ArrayList<Roller>();
        handler = new Handler();
    }

    public void addListener(RollControllerListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(RollControllerListener listener) {
        this.listeners.remove(listener);
    }

    public void addRoller(Roller roller) {
        rollers.add(roller);
    }
    
    public void addRollers(Roller[] rollers) {
        for (Roller roller : rollers) {
            addRoller(roller);
        }
    }
    
    public void removeRoller(Roller roller) {
        rollers.remove(roller);
    }
    
    public void rotateDefault() {
        rotating = true;
        timeLeft = TIME_ROTATE_DEFAULT;
        // Each call creates a new runner in the starting phase and posts it at once.
        rotater = new RotaterDefault();
        handler.post(rotater);
    }
    
    public void stopSlowly() {
        if (rotater != null) {
            rotater.setStoppingPhase();
        }
    }
    
    public boolean isRotating() {
        return rotating;
    }
    
    /**
     * One row per reel, in the order the reels were added, each holding the ids that reel reports
     * as centered.
     */
    public int[][] getImageIds() {
        int[][] imageIds = new int[rollers.size()][];
        for (int i = 0; i < rollers.size(); i++) {
            imageIds[i] = rollers.get(i).getCenteredResourceIds();
        }
        return imageIds;
    }

    private void fireListeners() {
        int[][] ids = getImageIds();
        for (RollControllerListener listener : listeners) {
            listener.onSpinEnd(ids);
        }
    }
    
    private void fireListenersMaxSpeed() {
        for (RollControllerListener listener : listeners) {
            listener.onReachMaxSpeed();
        }
    }
    
    private class RotaterDefault implements Runnable {

        private static final int DELAY = 20;
        
        private static final int STARTING = 0;
        private static final int MOVING = 1;
        private static final int STOPPING = 2;

        private static final int MIN_SPEED = 10;
        private static final int MAX_SPEED = 50;
        
        private static final float ACCEL = 2.0f;

        private int phase;
        
        private int stopping;

        public RotaterDefault() {
            phase = STARTING;
            stopping = 0;
        }
        
        @Override
        public void run() {
            switch (phase) {
            case STARTING:
                accelRollers();
                // Speed is read from the first reel only, so at least one reel must be added
                // before spinning. Every reel gains ACCEL per tick; from a speed of 0, reaching 50
                // takes 25 ticks of 2, about 500 ms.
                if (getSpeed() >= MAX_SPEED) {
                    phase = MOVING;
                    fireListenersMaxSpeed();
                }
                moveRollers();
                postAgain();
                break;
            case MOVING:
                // Each tick subtracts the nominal delay, so 3000 ms lasts 150 ticks; real time is
                // longer if ticks run late.
                timeLeft -= DELAY;
                if (timeLeft <= 0) {
                    phase = STOPPING;
                }
                moveRollers();
                postAgain();
                break;
            case STOPPING:
                decelRoller();
                moveRollers();
                // stopping counts the reels already halted. Once it equals the reel count, posting
                // ends, rotating is cleared and the spin-end listeners fire.
                if (stopping < rollers.size()) {
                    postAgain();                    
                } else {
                    rotating = false;
                    fireListeners();
                }
                break;
            }
        }
        
        public void stopRotating() {
            rotating = false;
        }
        
        public void setStoppingPhase()  {
            phase = STOPPING;
        }
        
        private void accelRollers() {
            for (Roller i : rollers) {
                i.incSpeed(ACCEL);
            }
        }
        
        /**
         * Only the reel at index stopping is slowed, down to MIN_SPEED. It is stopped and the
         * index advanced only when it is both at minimum speed and centered on a symbol, so the
         * reels halt in list order.
         */
        private void decelRoller() {
            Roller roller = rollers.get(stopping);
            roller.decSpeed(ACCEL, MIN_SPEED, true);
            if (roller.getSpeed() <= MIN_SPEED && roller.isCentered()){
                stopping++;
                roller.instaStop();
            }
        }
        
        private void moveRollers() {
            for (Roller i : rollers) {
                i.move();
            }
        }
        
        private float getSpeed() {
            return rollers.get(0).getSpeed();
        }
        
        private void postAgain() {
            // Posts the outer rotater field rather than this, so after rotateDefault replaces the
            // field, the next tick runs the new instance.
            handler.postDelayed(rotater, DELAY);
        }

    }

}
