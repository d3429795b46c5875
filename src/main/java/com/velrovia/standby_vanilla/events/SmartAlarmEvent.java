package com.velrovia.standby_vanilla.events;

import com.velrovia.standby_vanilla.backend_entities.Snapshot;

public class SmartAlarmEvent {
    /**
     * The snapshot stays null until one of the methods that assign it is called.
     */
    private Snapshot snapshot;

    public void SmartAlarmEvent(Snapshot snapshot) {
        this.snapshot = snapshot;
    }

    public void setSnapshot(Snapshot snapshot) {
        this.snapshot = snapshot;
    }

    public Snapshot getSnapshot() {
        return snapshot;
    }
}
