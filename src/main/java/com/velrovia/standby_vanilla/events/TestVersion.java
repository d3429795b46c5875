/*
 * Groups two static nested holders: a Request with a local string and a Response with a pass flag.
 * Neither needs an outer TestVersion instance.
 */
package com.velrovia.standby_vanilla.events;

/**
 * Basic event to test the version
 */

public class TestVersion {

    public static class Request {

        String mLocal;

        public Request(String local) {
            mLocal = local;
        }

        public String getLocal() {
            return mLocal;
        }
    }

    public static class Response {

        boolean mPassed;

        public Response(boolean isPassed) {
            mPassed = isPassed;
        }

        public boolean isPassed() {
            return mPassed;
        }
    }
}
