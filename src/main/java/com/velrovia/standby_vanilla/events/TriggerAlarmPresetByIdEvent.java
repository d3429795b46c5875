/*
 * Carries one preset id string, given at construction and replaceable through setPresetId.
 */
package com.velrovia.standby_vanilla.events;

public class TriggerAlarmPresetByIdEvent {
    String presetId;

    public TriggerAlarmPresetByIdEvent(String id) {
        presetId = id;
    }

    public String getPresetId() {
        return presetId;
    }

    public void setPresetId(String id) {
        this.presetId = id;
    }
}
