// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.servicehelper.workflow;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.stub.Store;

/** Approval processes in flight, one per business key (bill id); no process engine. */
public class WorkflowServiceHelper {
    private static final Map<String, Long> RUNNING = new ConcurrentHashMap<>();

    /** What submitting a bill into its approval flow does on the host (examples and tests call it). */
    public static Long startProcess(String businessKey) {
        return RUNNING.computeIfAbsent(businessKey, k -> Store.newId());
    }

    public static boolean inProcess(String businessKey) {
        return RUNNING.containsKey(businessKey);
    }

    public static Long getProcessInstanceIdByBusinessKey(String businessKey) {
        return RUNNING.get(businessKey);
    }

    public static void abandon(Long processInstanceId) {
        RUNNING.values().remove(processInstanceId);
    }
}
