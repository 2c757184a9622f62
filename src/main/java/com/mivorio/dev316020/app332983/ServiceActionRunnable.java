/*
 * Wraps an AudioService so that running it calls preparePlayer on that service, for use wherever a
 * Runnable is expected.
 */
package com.mivorio.dev316020.app332983;

/**
* Calls into the AudioService when run
*/
final class ServiceActionRunnable implements Runnable {
    final AudioService service;
    
    ServiceActionRunnable(AudioService service) {
       this.service = service;
    }
    
    @Override
    public final void run() {
        service.preparePlayer();
    }
}
