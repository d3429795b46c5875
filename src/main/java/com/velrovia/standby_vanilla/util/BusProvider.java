package com.velrovia.standby_vanilla.util;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Holds the one Otto bus of the process. Events posted off the main thread are handed to the
 * main looper, so subscribers always run on the main thread. A class and its base class may both
 * register (and unregister) the same object; repeats are ignored.
 */
public class BusProvider {

    private static final Bus BUS = new Bus(ThreadEnforcer.ANY) {
        private final Set<Object> registered = Collections.newSetFromMap(new IdentityHashMap<>());

        @Override
        public synchronized void register(Object object) {
            if (registered.add(object)) super.register(object);
        }

        @Override
        public synchronized void unregister(Object object) {
            if (registered.remove(object)) super.unregister(object);
        }

        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                new Handler(Looper.getMainLooper()).post(() -> super.post(event));
            }
        }
    };

    public static Bus getBus() {
        return BUS;
    }
}
