// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;

public class ConvertMetaServiceHelper {
    private static final java.util.Map<String, kd.bos.entity.botp.ConvertRuleElement> RULES = new java.util.concurrent.ConcurrentHashMap<>();

    /** Declares a conversion rule, as the host's metadata would (examples and tests call it). */
    public static void registerRule(kd.bos.entity.botp.ConvertRuleElement rule) {
        RULES.put(rule.getId(), rule);
    }

    public static kd.bos.entity.botp.ConvertRuleElement loadRule(String ruleId) {
        return RULES.get(ruleId);
    }

    public static java.util.List<kd.bos.entity.botp.ConvertRuleElement> loadRules(String srcEntity, String targetEntity) {
        java.util.List<kd.bos.entity.botp.ConvertRuleElement> rules = new java.util.ArrayList<>();
        for (kd.bos.entity.botp.ConvertRuleElement rule : RULES.values()) {
            if (rule.getSourceEntityNumber().equalsIgnoreCase(srcEntity) && rule.getTargetEntityNumber().equalsIgnoreCase(targetEntity)) {
                rules.add(rule);
            }
        }
        return rules;
    }
    /** The bill's link set, read from its type: each entity that has a "<entity>_lk" link subentry. */
    public static LinkSetElement loadLinkSet(String entityNumber) {
        LinkSetElement linkSet = new LinkSetElement();
        for (EntityType type : EntityMetadataCache.getDataEntityType(entityNumber).getAllEntities().values()) {
            IDataEntityProperty lk = type.getProperties().get(type.getName() + "_lk");
            if (lk != null) {
                linkSet.getItems().add(new LinkSetItemElement(type.getName(), lk.getName()));
            }
        }
        return linkSet;
    }
}
