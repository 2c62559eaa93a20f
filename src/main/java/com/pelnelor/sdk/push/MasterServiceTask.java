/*
 * Scheduled task that, after its delay, makes the given MasterService connect; the instance hash
 * code serves as its type.
 */
package com.pelnelor.sdk.push;

import base.tina.core.task.timer.ScheduledTask;

final class MasterServiceTask extends ScheduledTask {
    final MasterService service;

    MasterServiceTask(MasterService service, int delay) {
        super(delay);
        this.service = service;
    }

    @Override
    public final int getType() {
        return hashCode();
    }

    @Override
    protected final boolean doTask() {
        service.connect();
        return true;
    }
}
