package com.velrovia.standby_vanilla.events;

import com.velrovia.standby_vanilla.backend_entities.Snapshot;

public class SmartAlarmEvent {
    /**
     * The snapshot stays null unless a constructor or one of the methods that assign it sets it.
     */
    private Snapshot snapshot;

    public SmartAlarmEvent() {
    }

    public SmartAlarmEvent(Snapshot snapshot) {
        this.snapshot = snapshot;
    }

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
