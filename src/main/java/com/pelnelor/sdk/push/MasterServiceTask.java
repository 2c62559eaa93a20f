package com.pelnelor.sdk.push;

import base.tina.task.AbstractJob;

final class MasterServiceTask extends AbstractJob {
    final MasterService service;

    MasterServiceTask(MasterService service, int priority) {
        super(3);
        this.service = service;
    }

    @Override
    public final int getType() {
        // Identity hash as id, so two tasks for the same service still have distinct ids.
        return hashCode();
    }

    @Override
    protected final boolean execute() {
        service.connect();
        return true;
    }
}
