package nl.dorvonex.bluenet.service.callbacks;

/**
 * Stand-in for Bluenet's callback at the start and end of each scan window (no registry serves Bluenet).
 */
public interface IntervalScanListener {

    void onScanStart();

    void onScanEnd();
}
