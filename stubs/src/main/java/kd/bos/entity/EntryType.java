// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }
}
