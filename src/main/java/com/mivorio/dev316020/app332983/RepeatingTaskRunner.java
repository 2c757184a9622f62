package com.mivorio.dev316020.app332983;

/**
* Runs the owner's action and schedules itself again
*/
final class RepeatingTaskRunner implements Runnable {
    final RepeatingTask owner;
    
   RepeatingTaskRunner(RepeatingTask owner) {
	  this.owner = owner;
    }

    @Override
    public final void run() {
        if(owner.action != null) {
		   owner.action.run();
		   // Reposts after the action runs, so each period is delayMillis plus the action's run
		   // time; an action that stopped its task ends the loop.
		   if(owner.running) {
			   owner.handler.postDelayed(owner.tick, owner.delayMillis);
		   }
        }
    }
}
