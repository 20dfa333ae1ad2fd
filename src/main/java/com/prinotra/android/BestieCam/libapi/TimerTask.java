package com.prinotra.android.BestieCam.libapi;

import java.util.Timer;

/**
 * Repeating timer: the first tick comes delayMs after schedule, then one every ms.
 */
public class TimerTask {
    public long startTime;
    private final int delayMs;
    private final Timer timer = new Timer(true);

    public TimerTask(int delayMs) { this.delayMs = delayMs; }

    public void schedule(int ms, Runnable run) {
        startTime = System.currentTimeMillis();
        timer.schedule(new java.util.TimerTask() { public void run() { run.run(); } }, delayMs, ms);
    }

    public void cancel() { timer.cancel(); }
}
