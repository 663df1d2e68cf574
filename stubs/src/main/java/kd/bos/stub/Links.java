// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;

/** The link rows bill conversion records: source bill/entry row to target bill/entry row. */
public final class Links {
    /** One link: source entity, bill id, entry id; target entity, bill id, entry id (entry ids 0 for a whole bill). */
    public static final class Link {
        public final String srcEntity;
        public final long srcBillId;
        public final long srcEntryId;
        public final String tgtEntity;
        public final long tgtBillId;
        public final long tgtEntryId;

        public Link(String srcEntity, long srcBillId, long srcEntryId, String tgtEntity, long tgtBillId, long tgtEntryId) {
            this.srcEntity = srcEntity;
            this.srcBillId = srcBillId;
            this.srcEntryId = srcEntryId;
            this.tgtEntity = tgtEntity;
            this.tgtBillId = tgtBillId;
            this.tgtEntryId = tgtEntryId;
        }
    }

    private static final List<Link> LINKS = new ArrayList<>();

    private Links() {
    }

    public static synchronized void add(Link link) {
        LINKS.add(link);
    }

    public static synchronized List<Link> all() {
        return new ArrayList<>(LINKS);
    }

    public static synchronized void clear() {
        LINKS.clear();
    }
}
