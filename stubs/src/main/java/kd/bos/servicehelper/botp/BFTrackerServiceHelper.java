// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.servicehelper.botp;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.stub.Links;

/** Bills linked by conversion (kd.bos.stub.Links), walked down (targets) or up (sources) through every step. */
public class BFTrackerServiceHelper {
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        return walk(entityNumber, billIds, true);
    }

    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        return walk(entityNumber, billIds, false);
    }

    /** The target entry rows made from these bills (any entry), one step down. */
    public static List<BFRow> loadTargetRowIds(String entityNumber, Long[] billIds, OperateOption option) {
        List<Long> ids = java.util.Arrays.asList(billIds);
        return rows(link -> link.srcEntity.equalsIgnoreCase(entityNumber) && ids.contains(link.srcBillId));
    }

    /** The target entry rows made from these entry rows, one step down. */
    public static List<BFRow> loadTargetRowIds(String entityNumber, String entryKey, Long[] entryIds) {
        List<Long> ids = java.util.Arrays.asList(entryIds);
        return rows(link -> link.srcEntity.equalsIgnoreCase(entityNumber) && ids.contains(link.srcEntryId));
    }

    /** The entry rows of these bills (targets, any entry) with the source rows they were made from, one step up. */
    public static List<BFRow> loadSourceRowIds(String entityNumber, Long[] billIds, OperateOption option) {
        List<Long> ids = java.util.Arrays.asList(billIds);
        return rows(link -> link.tgtEntity.equalsIgnoreCase(entityNumber) && ids.contains(link.tgtBillId));
    }

    /** These entry rows (of a target bill) with the source entry rows they were made from, one step up. */
    public static List<BFRow> loadSourceRowIds(String entityNumber, String entryKey, Long[] entryIds) {
        List<Long> ids = java.util.Arrays.asList(entryIds);
        return rows(link -> link.tgtEntity.equalsIgnoreCase(entityNumber) && ids.contains(link.tgtEntryId));
    }

    private static List<BFRow> rows(java.util.function.Predicate<Links.Link> match) {
        List<BFRow> rows = new ArrayList<>();
        for (Links.Link link : Links.all()) {
            if (match.test(link)) {
                rows.add(new BFRow(new BFRowId(link.tgtBillId, link.tgtEntryId), new BFRowId(link.srcBillId, link.srcEntryId)));
            }
        }
        return rows;
    }

    private static Map<String, HashSet<Long>> walk(String entityNumber, Long[] billIds, boolean down) {
        Map<String, HashSet<Long>> found = new LinkedHashMap<>();
        Deque<Object[]> todo = new ArrayDeque<>();
        HashSet<String> seen = new HashSet<>();
        for (Long id : billIds) {
            todo.add(new Object[] {entityNumber, id});
        }
        while (!todo.isEmpty()) {
            Object[] bill = todo.poll();
            if (!seen.add(((String) bill[0]).toLowerCase() + "#" + bill[1])) {
                continue;
            }
            for (Links.Link link : Links.all()) {
                String from = down ? link.srcEntity : link.tgtEntity;
                long fromId = down ? link.srcBillId : link.tgtBillId;
                if (from.equalsIgnoreCase((String) bill[0]) && fromId == (Long) bill[1]) {
                    String to = down ? link.tgtEntity : link.srcEntity;
                    long toId = down ? link.tgtBillId : link.srcBillId;
                    found.computeIfAbsent(to, k -> new HashSet<>()).add(toId);
                    todo.add(new Object[] {to, toId});
                }
            }
        }
        return found;
    }
}
