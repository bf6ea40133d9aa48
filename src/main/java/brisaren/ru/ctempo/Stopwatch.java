/*
 * Measures elapsed time that can be paused and resumed, starting from a given offset. While
 * running it calls onTick on the activity's UI thread about once a second. pause adds the time
 * since the last mark to elapsedMillis, and each tick does the same and moves the mark forward.
 * The timer is scheduled on the first resume only and keeps running while paused, skipping its
 * work; cancelTimer stops it for good.
 */
package brisaren.ru.ctempo;

import android.app.Activity;

import java.util.Timer;
import java.util.TimerTask;

public class Stopwatch {
    Timer timer = new Timer();
    boolean stopped;
    Activity activity;
    Runnable onTick;
    long lastMarkMillis = 0;
    long elapsedMillis;

    public Stopwatch(Activity activity, boolean pause, long elapsedMillis, Runnable onTick) {
        this.activity = activity;
        this.onTick = onTick;
        stopped = true;
        this.elapsedMillis = elapsedMillis;
        if (!pause) {
            resume();
        }
    }
    public synchronized void pause() {
        if (!stopped) {
            // For example, a mark at 10,000 ms and a pause at 10,400 ms add 400 ms.
            elapsedMillis += System.currentTimeMillis() - lastMarkMillis;
            stopped = true;
        }
    }
    public synchronized void resume() {
        if (stopped) {
            stopped = false;
            // A lastMarkMillis of 0 means the timer was never scheduled; later resumes only reset
            // the mark, so paused time is not counted.
            if (lastMarkMillis == 0) {
                lastMarkMillis = System.currentTimeMillis();
                timer.schedule(new TickTask(), 0, 1000);
            } else {
                lastMarkMillis = System.currentTimeMillis();
            }
        }
    }
    /**
     * Once the timer is cancelled, ticks stop and elapsedMillis grows only when pause is called.
     */
    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }
    public synchronized long getElapsedMillis() {
        return elapsedMillis;
    }
    class TickTask extends TimerTask {
        @Override
        public void run() {
            // Locks the same monitor as pause and resume, so a tick never interleaves with their
            // updates to the mark and the total.
            synchronized (Stopwatch.this) {
                if (!stopped) {
                    long currentTime = System.currentTimeMillis();
                    elapsedMillis += currentTime - lastMarkMillis;
                    lastMarkMillis = currentTime;
                    activity.runOnUiThread(onTick);
                }
            }
        }
    }
}
