/*
 * Runs a Runnable either on a new thread right away or on a new Timer's thread after delay
 * milliseconds; a negative delay makes schedule throw IllegalArgumentException.
 */
package com.beldarel.andreuccicodrive.util;

import java.util.Timer;
import java.util.TimerTask;

public class ThreadUtils {
    public static void runInBackground(Runnable rn){
        Thread t = new Thread(rn);
        t.start();
    }

    public static void runDelayed(final Runnable rn, final int delay){
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                rn.run();
            }
        };
        Timer timer = new Timer();
        timer.schedule(timerTask, delay);
    }
}
