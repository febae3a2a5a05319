/*
 * Creates a Google Analytics tracker from the XML config when the app starts and hands it out
 * through getTracker.
 */
package com.zalriza.slot_machine;

import android.app.Application;

import com.zalriza.slotto.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class SlottoApplication extends Application {
        private Tracker tracker;

        @Override
        public void onCreate() {
                super.onCreate();
                initTracker();
        }

        /**
         * Synchronized so concurrent callers share one tracker; a null tracker is created on
         * demand.
         */
        public synchronized Tracker getTracker() {
                if (tracker == null) {
                    initTracker();
                }
                return this.tracker;
    }

        private void initTracker() {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
                tracker = analytics.newTracker(R.xml.analytics);
        }
}
