package com.mivorio.dev316020.app332983;

import android.os.Handler;

public final class RepeatingTask {
    boolean				running;

    Handler				handler;
    int					delayMillis = 500;
    Runnable			tick;
    Runnable			action;

    public RepeatingTask(Runnable action) {
        if(action != null) {
            this.action = action;
            this.tick   = new RepeatingTaskRunner(this);
        }
        // Handler bound to the Looper of the constructing thread
        handler = new Handler();
    }

    public final void start() {
        // Prevents double posting. A second start while running adds no extra tick.
        if(!running) {
			handler.postDelayed(tick, delayMillis);
			running = true;
        }
    }
    
    /**
     * Removing the pending tick ends the loop, and a tick that is running does not repost.
     */
    public final void stop() {
        handler.removeCallbacks(tick);
        running = false;
    }
}
