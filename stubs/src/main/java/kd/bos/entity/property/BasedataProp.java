// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The basedata's number (code) property: "number". */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicProperty getNumbProp() {
        TextProp numbProp = new TextProp();
        numbProp.setName("number");
        return numbProp;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
