/*
 * Holds a nullable update flag and derives its negation.
 */
package com.velrovia.standby_vanilla.events;

public class AppUpdateEvent{

    private Boolean hasUpdate = null;

    public AppUpdateEvent(Boolean hasUpdate){
        setHasUpdate(hasUpdate);
    }

    public Boolean getHasUpdate() {
        return this.hasUpdate;
    }

    public void setHasUpdate(Boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }

    /**
     * Unboxing a null hasUpdate throws NullPointerException; a true flag yields false.
     */
    public Boolean getIsAppUp2Date() {
        return !(this.hasUpdate);
    }
}
