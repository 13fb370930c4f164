package app.headset;

import java.util.LinkedList;

/**
 * The BLE steps of a headset connection, run one at a time in the order they were added. The
 * step types are those handleNextOperation switches on.
 */
class OperationQueue {

    static class Operation {
        private final int type;
        private final String service;
        private final String characteristic;
        private final String stringValue;
        private final int intValue;

        Operation(int type, String service, String characteristic, String stringValue, int intValue) {
            this.type = type;
            this.service = service;
            this.characteristic = characteristic;
            this.stringValue = stringValue;
            this.intValue = intValue;
        }

        int getType() {
            return type;
        }

        String getService() {
            return service;
        }

        String getCharacteristic() {
            return characteristic;
        }

        String getStringValue() {
            return stringValue;
        }

        int getIntValue() {
            return intValue;
        }
    }

    private final LinkedList<Operation> steps = new LinkedList<>();

    synchronized void addStep(int type) {
        steps.add(new Operation(type, null, null, null, 0));
    }

    synchronized void addCharacteristicStep(int type, String service, String characteristic) {
        steps.add(new Operation(type, service, characteristic, null, 0));
    }

    synchronized void addIntWriteStep(int type, String service, String characteristic, int value) {
        steps.add(new Operation(type, service, characteristic, null, value));
    }

    synchronized void addStringWriteStep(int type, String service, String characteristic, String value) {
        steps.add(new Operation(type, service, characteristic, value, 0));
    }

    /**
     * Takes the oldest step off the queue; null when the queue is empty.
     */
    synchronized Operation next() {
        return steps.poll();
    }

    synchronized void clear() {
        steps.clear();
    }
}
