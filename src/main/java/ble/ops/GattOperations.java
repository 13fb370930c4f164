/*
 * Declares how an Operation is created from its listener, then started and stopped.
 */
package ble.ops;

import operation.Operation;

public interface GattOperations {

    Operation createOperation(Operation.OperationListener l);

    void start(Operation op);

    void stop(Operation op);

}
