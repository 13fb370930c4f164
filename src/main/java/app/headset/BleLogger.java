package app.headset;

/**
 * The type of the process-wide headset instance that BpHeadsetImpl.getInstance keeps.
 */
interface BleLogger {
}
