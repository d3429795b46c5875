package com.velrovia.standby_vanilla.service;

import android.app.Service;

import com.velrovia.standby_vanilla.util.BusProvider;

/**
 * Base class of the StandByService: keeps the service on the bus while it lives, so that its
 * subscribers (login, alarms, presence ...) receive the app's events.
 */
public abstract class BaseStandByService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        BusProvider.getBus().register(this);
    }

    @Override
    public void onDestroy() {
        BusProvider.getBus().unregister(this);
        super.onDestroy();
    }
}
