/* Stand-in for the host platform. */
package kd.bos.db.tx;

public class TXHandle {
    public void markRollback() {
    }

    public void close() {
    }
}
