// Stand-in for the host platform's transactions; the stand-in store has none.
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
