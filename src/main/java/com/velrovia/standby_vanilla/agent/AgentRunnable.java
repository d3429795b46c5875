/*
 * Runs one backend call off the calling thread and reports its outcome on the event bus. A
 * subclass fills the response in runAgent(), and the final run() wraps that call. On failure,
 * run() turns the exception into a user-facing Throwable and stores it on the response. Either way
 * it then records a finish time in the agent's state under the subclass name. Last, it posts
 * either the response or, for an AgentPipe, its follow-up request. Equality and hashing use an id
 * built from the creation time and a static counter.
 */
package com.velrovia.standby_vanilla.agent;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import retrofit.RetrofitError;

/**
 * A Runnable implementation to run some code in a "background" Thread, as the calling to the server side might
 * take some time.
 *
 */
public abstract class AgentRunnable<RQ extends AgentRequest, RS extends AgentResponse> implements Runnable {

    private static final String TAG = AgentRunnable.class.getCanonicalName();

    /**
     * Shared by all subclasses and incremented by every constructor call, so two runnables created
     * in the same millisecond still get different ids.
     */
    private static long mCounter = 0;

    protected MobileAgent mAgent;

    protected RQ mRequest;
    protected RS mResponse;
    protected StandByService mService;

    /**
     * Identity of this runnable for equals and hashCode; set once in the constructor.
     */
    private String mId;

    protected AgentRunnable(MobileAgent agent, RQ request, RS response, StandByService service) {
        mAgent = agent;
        mRequest = request;
        mResponse = response;
        mService = service;
        // The empty string forces string concatenation rather than addition, so a time of 1000
        // with counter 7 gives "10007", not 1007.
        mId = System.currentTimeMillis() + "" + (++mCounter);

        // run() ends by posting the response, or a request derived from it. Rejecting null here
        // guarantees it has an object to record errors on and to post.
        if(mResponse == null) {
            throw new IllegalStateException("Not providing an empty instance of the RS object will cause " +
                    "the app to end upin an ever loading state. Fix it! Now! " +
                    "See AgentRunnable#provideEmptyResponse.");
        }
    }

    /**
     * Implement this method to run whatever code will get your data and store it in
     * the supplied RS response object.
     *
     */
    public abstract void runAgent() throws Throwable;

    /**
     * Don't override this method but {@link AgentRunnable#runAgent()}.
     *
     */
    @Override
    public final void run() {
        // Assigned only in the catch block; the finally block reads it to log FAILED or SUCCESS.
        String failReason = null;
        long start = System.currentTimeMillis();

        Log.d(TAG, "AgentRunnable " + this.getClass());

        try {
            runAgent();
        } catch(Throwable t) {
            failReason = String.valueOf(t);
            try {
                t.printStackTrace();

                ConnectivityManager cm = (ConnectivityManager) mService.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getActiveNetworkInfo();

                // Connectivity is checked before the exception type, so while offline every
                // failure gets the same not-connected message, whatever was thrown.
                boolean isOnline = info != null && info.isConnected();
                if(!isOnline) {
                    // Every branch from here on ends by throwing a new Throwable. The inner catch
                    // then stores it on the response, so no exception leaves run().
                    throw new Throwable("Internet error: You are currently not connected to the internet.");
                }

                if (t instanceof RetrofitError) {
                    RetrofitError re = (RetrofitError) t;
                    re.printStackTrace();

                    try {
                        if (re.getMessage() != null) {
                            throw re;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A RetrofitError that carries an HTTP response has its status put in the
                    // message; a 500 gives "[Code: 500]". One without a response gets the
                    // no-response message below.
                    if (re.getResponse() != null) {
                        throw new Throwable("Server error message: The StandBy server cannot currently process your request. Try again. [Code: " + re.getResponse().getStatus() + "]");
                    }

                    throw new Throwable("Internet error message: The StandBy application does not receive a response from the StandBy server. Check your internet connection");

                }  else if (t instanceof NullPointerException) {
                    throw new Throwable("App foutmelding: Component niet beschikbaar");
                } else {

                    // The code is picked by exception type, and later checks overwrite earlier
                    // ones. An UndeclaredThrowableException gives 20, or 21 if its message
                    // contains "no xmpp connection". A TimeoutException gives 30, and any type not
                    // listed keeps 0.
                    int errorcode = 0;
                    if (t instanceof UndeclaredThrowableException) {
                        errorcode = 20;
                        if (t.getMessage() != null && t.getMessage().contains("no xmpp connection")) {
                            errorcode = 21;
                        }
                    }
                    if (t instanceof TimeoutException) {
                        errorcode = 30;
                    }
                    if (t instanceof SSLException) {
                        errorcode = 40;
                    }
                    if (t instanceof NullPointerException) {
                        errorcode = 50;
                    }
                    if (t instanceof UnknownHostException) {
                        errorcode = 60;
                    }
                    throw new Throwable("Internet error: Heeft u momenteel wel een (stabiele) internetverbinding? Probeer het opnieuw. [Error code: " + errorcode + "]");
                }
            } catch (Throwable ex) {
                // The mapped Throwable is stored on the response, which is then posted, so
                // subscribers learn of the failure from the response itself.
                mResponse.setThrowable(ex);
                Log.e(TAG, "Agent runnable caught", ex);
            }
        } finally {
            // Check why we have finished the try-catch block:
            // did we catch an exception or did the method finish successfully.
            // We know by whether failReason was assigned.
            long now = System.currentTimeMillis();
            // Wall-clock time of the whole attempt, including the error mapping.
            long took = now - start;
            Log.d(TAG, ((failReason != null) ? "FAILED" : "SUCCESS") + ": call to " + getClass().getName() + "; took " + took + " ms (in 1 attempt/s)");
            try {
                if (mAgent != null) {
                    // Runs after success and failure alike. It stores the completion time in the
                    // agent state under this subclass's canonical name.
                    mAgent.getState().put(getClass().getCanonicalName(), System.currentTimeMillis());
                }
            } catch (NullPointerException npe) {
                Log.e(TAG, "NPE", npe);
            }

            // By default the response itself is posted.
            Object next = mResponse;
            if(next instanceof AgentPipe) {
                AgentPipe pipe = (AgentPipe) next;
                // A pipe swaps in its follow-up request only when the response is not an error, or
                // when continueOnError() returns true. AgentPipe returns false unless a subclass
                // overrides it. If getNextRequest() returns null, nothing is posted.
                if(!mResponse.isError() || pipe.continueOnError()) {
                    next = pipe.getNextRequest();
                }
            }

            if(next != null) {
                BusProvider.getBus().post(next);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when the runtime class is exactly the same, not a subclass, and the ids
        // match.
        if(o == null || !o.getClass().equals(getClass())) {
            return false;
        }

        return ((AgentRunnable)o).mId.equals(mId);
    }

    @Override
    public int hashCode() {
        // Based on mId alone, consistent with equals.
        return mId.hashCode();
    }
}
