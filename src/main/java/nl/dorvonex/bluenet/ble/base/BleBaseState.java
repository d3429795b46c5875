/*
 * Keeps the BleBase passed to its constructor in a private field.
 */
package nl.dorvonex.bluenet.ble.base;

public class BleBaseState {

	private BleBase _bleBase;

	public BleBaseState(BleBase bleBase) {
		_bleBase = bleBase;
	}

}
