// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.entity;

/** One entity of a bill that keeps link rows: the entity and its link subentry. */
public class LinkSetItemElement {
    private final String parentEntityKey;
    private final String linkEntityKey;

    public LinkSetItemElement(String parentEntityKey, String linkEntityKey) {
        this.parentEntityKey = parentEntityKey;
        this.linkEntityKey = linkEntityKey;
    }

    public String getParentEntityKey() {
        return parentEntityKey;
    }

    public String getLinkEntityKey() {
        return linkEntityKey;
    }
}
