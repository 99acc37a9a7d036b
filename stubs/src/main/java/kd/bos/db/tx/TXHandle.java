// Host stand-in: TXHandle, a transaction scope; statements here commit at once, so closing the
// scope or marking it for rollback changes nothing.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
