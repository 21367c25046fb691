// Stand-in for the platform class kd.bos.db.tx.TXHandle: a transaction scope; a rollback request is only remembered.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public void setRollback(boolean rollback) {
        this.rollback = rollback;
    }

    @Override
    public void close() {
    }
}
