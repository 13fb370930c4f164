package operation;

/**
 * A GATT operation that GattOperations creates, starts and stops.
 */
public interface Operation {

    interface OperationListener {
    }
}
