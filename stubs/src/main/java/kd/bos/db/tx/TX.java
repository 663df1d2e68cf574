// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.db.tx;

/** Transactions: the stand-in store writes at once, so a handle only marks the scope. */
public class TX {
    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
