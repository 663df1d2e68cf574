// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.entity.botp.runtime;

/** A bill entry row: bill id and entry id. */
public class BFRowId {
    private final Long billId;
    private final Long entryId;

    public BFRowId(Long billId, Long entryId) {
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }
}
