// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.entity.botp;

/** A conversion rule: its id and the source and target entities. */
public class ConvertRuleElement {
    private String id;
    private String sourceEntityNumber;
    private String targetEntityNumber;

    public ConvertRuleElement(String id, String sourceEntityNumber, String targetEntityNumber) {
        this.id = id;
        this.sourceEntityNumber = sourceEntityNumber;
        this.targetEntityNumber = targetEntityNumber;
    }

    public String getId() {
        return id;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }
}
