// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.entity.botp.runtime;

/** One linked entry row: the row itself (id) and the row it was made from (sId). */
public class BFRow {
    private final BFRowId id;
    private final BFRowId sId;

    public BFRow(BFRowId id, BFRowId sId) {
        this.id = id;
        this.sId = sId;
    }

    public BFRowId getId() {
        return id;
    }

    public BFRowId getSId() {
        return sId;
    }
}
