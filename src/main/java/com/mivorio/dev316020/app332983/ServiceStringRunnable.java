package com.mivorio.dev316020.app332983;

/**
* Passes a string to the AudioService when run
*/
final class ServiceStringRunnable implements Runnable {
    final AudioService service;
    final String url;
     
    ServiceStringRunnable(AudioService service, String url) {
       this.service = service;
       this.url = url;
    }
     
    @Override
    public final void run() {
        // Each run passes the URL fixed at construction to the service's metadata lookup.
        service.lookupMetadata(url);
    }
}
