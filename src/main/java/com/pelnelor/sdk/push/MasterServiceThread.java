/*
 * Thread that calls MasterService.connect once, on its own thread, when started.
 */
package com.pelnelor.sdk.push;

final class MasterServiceThread extends Thread {
    final MasterService service;

    MasterServiceThread(MasterService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        service.connect();
    }
}
