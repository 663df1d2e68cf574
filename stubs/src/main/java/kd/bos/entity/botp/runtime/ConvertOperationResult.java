// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.operate.result.OperationResult;

public class ConvertOperationResult extends OperationResult {
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    /** The target bills made by the push. */
    public List<DynamicObject> targets() {
        return targets;
    }

    /** The target bills made by the push, with their basedata filled by the provider. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
        DynamicObject[] objs = targets.toArray(new DynamicObject[0]);
        provider.fillReferenceData(objs, type);
        return new ArrayList<>(java.util.Arrays.asList(objs));
    }

    /** Frees the push's cached data (nothing is cached here). */
    public void release(IRefrencedataProvider provider, MainEntityType type) {
    }

    public Set<Object> getTargetBillIds() {
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject t : targets) {
            ids.add(t.getPkValue());
        }
        return ids;
    }
}
