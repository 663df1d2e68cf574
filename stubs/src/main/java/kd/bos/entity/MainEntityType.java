// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** The entity's app; the stand-in has no app metadata and reads it from the name's prefix (scp_order: scp). */
    public String getAppId() {
        String name = getName();
        int i = name.indexOf('_');
        return i > 0 ? name.substring(0, i) : name;
    }
}
