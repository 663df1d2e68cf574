// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
    private String asstTypeId;

    /** The id of the assistant data group the field's values come from. */
    public String getAsstTypeId() {
        return asstTypeId;
    }
}
