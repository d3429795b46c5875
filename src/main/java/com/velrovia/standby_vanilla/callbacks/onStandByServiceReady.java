/*
 * Callback contract that receives a StandByService instance once that service is ready for use.
 */
package com.velrovia.standby_vanilla.callbacks;

import com.velrovia.standby_vanilla.service.StandByService;

public interface onStandByServiceReady {
    void onStandByServiceReady(StandByService standByService);
}
