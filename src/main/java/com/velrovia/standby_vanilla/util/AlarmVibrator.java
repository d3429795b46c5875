package com.velrovia.standby_vanilla.util;

import android.content.Context;
import android.os.Vibrator;

/**<b>Name:</b> AlarmVibrator <br>
 * <b>Description:</b> Vibrator singleton<br> */
public class AlarmVibrator {

    /**
     * The context and vibrator are static, so setContext on the singleton applies to every caller.
     */
    private static Context _ctx;
    private static Vibrator _v;

    /** Current AlarmVibrator singleton instance */
    private static AlarmVibrator _av;

    private AlarmVibrator() {

    }

    /**
     * Create the singleton when there isn't one
     * @return AlarmVibrator new instance
     */
    public static AlarmVibrator getInstance() {
        if (_av == null) {
            _av = new AlarmVibrator();
        }
        return _av;
    }

    /**
     * It is a requirement to set the application context first
     * @param tx the application context
     */

    public void setContext(Context tx) {
        _ctx = tx;
    }

    /**<b>Name:</b> vibrate<br>
     * <b>Description:</b><br>
     * Vibrates with the pattern for the specific alarm type so
     * the vibrations become unique for each alarm type.<br>
     *  */ 

    public void vibrate(VibratePatterns type) throws Exception {

        // setContext must be called before vibrate, or the call throws.
        if (_ctx == null) {
            throw new Exception(
                    "AlarmVibrator: First use setContext to set the application context in the AlarmVibrator class.");
        }

        // This is an Android Vibrator pattern: the first value is the delay before starting, then
        // on and off durations in ms alternate.
        long vibPattern[] = getVibrationPatternForType(type);

        // -1 plays the pattern once. Any other value is the index the pattern repeats from until
        // it is cancelled.
        int loopPattern = getCurrentLoopPattern(type);

        _v = (Vibrator) _ctx.getSystemService(Context.VIBRATOR_SERVICE);
        _v.vibrate(vibPattern, loopPattern);
    }

    /**
     * Looks up the service again, so this works without a prior vibrate but still needs the
     * context.
     */
    public void stopVibrate() {
        _v = (Vibrator) _ctx.getSystemService(Context.VIBRATOR_SERVICE);
        _v.cancel();
    }

    /**
     * Uses the vibrator kept by the last vibrate or stopVibrate call, so one of those must have
     * run first.
     */
    public void cancel() {
        _v.cancel();
    }

    /**
     * Types of Vibrations to use
     * 
     */

    public enum VibratePatterns {
        ALARM_SUCCES_MANUAL_OUTGOING,
        ALARM_FAILED_MANUAL_OUTGOING,
        ALARM_SUCCES_AUTOMATIC_OUTGOING,
        ALARM_INCOMING;
    }

    /**<b>Name:</b> getVibrationPatternForType<br>
     * <b>Description:</b><br>
     * Gets the vibration pattern for the specific alarm type so
     * the vibrations become unique for each alarm type.<br> */

    public long[] getVibrationPatternForType(VibratePatterns type) {
        // A constant with no case below yields this empty pattern.
        long pattern_v[] = new long[0];
        switch (type) {
            case ALARM_SUCCES_MANUAL_OUTGOING:
                System.err
                        .println("AlarmVibrator: Requesting vibration pattern: ALARM_SUCCES_MANUAL_OUTGOING");
                // Six 300 ms pulses, each followed by 200 ms off: 6 × (300 + 200) = 3000 ms in
                // total.
                pattern_v = new long[] {
                        0, 300, 200, 300, 200, 300, 200, 300, 200, 300, 200,
                        300, 200
                };
                break;
            case ALARM_FAILED_MANUAL_OUTGOING:
                System.err
                        .println("AlarmVibrator: Requesting vibration pattern: ALARM_FAILED_MANUAL_OUTGOING");
                // Two 600 ms pulses, then one long 2500 ms pulse: 4100 ms in total.
                pattern_v = new long[] {
                        0, 600, 200, 600, 200, 2500
                };
                break;
            case ALARM_SUCCES_AUTOMATIC_OUTGOING:
                System.err
                        .println("AlarmVibrator: Requesting vibration pattern: ALARM_SUCCES_AUTOMATIC_OUTGOING");
                // 1200, 1200 and 2000 ms pulses with 600 ms gaps and a 500 ms tail: 6100 ms.
                pattern_v = new long[] {
                        0, 1200, 600, 1200, 600, 2000, 500
                };
                break;
            case ALARM_INCOMING:
                System.err
                        .println("AlarmVibrator: Requesting vibration pattern: ALARM_INCOMING_MESSAGE");
                // The full pass is 7900 ms. Looping from index 1 skips the 400 ms lead-in, so each
                // repeat lasts 7500 ms and starts on a pulse.
                pattern_v = new long[] {
                        400, 100, 200, 200, 200, 400, 1200, 100, 200,
                        200, 200, 400, 1200, 100, 200, 200, 200,
                        1000, 1200
                };
                break;

        }

        return pattern_v;
    }

    /**<b>Name:</b> getCurrentLoopPattern<br>
     * <b>Description:</b>Some vibrations may need to loop when the message is
     * unread or it needs a permanent indication of a specific
     * alarm event<br> 
     * */

    public int getCurrentLoopPattern(VibratePatterns av) {

        // Only ALARM_INCOMING loops. Every other type plays once.
        int loopPattern = -1;
        switch (av) {

            case ALARM_INCOMING:
                loopPattern = 1;
                break;
        }

        return loopPattern;
    }
}
