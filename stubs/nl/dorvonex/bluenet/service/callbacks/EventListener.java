package nl.dorvonex.bluenet.service.callbacks;

/**
 * Stand-in for Bluenet's bluetooth state callback (no registry serves Bluenet).
 */
public interface EventListener {

    enum Event {
        BLUETOOTH_INITIALIZED,
        BLUETOOTH_TURNED_OFF
    }

    void onEvent(Event event);
}
