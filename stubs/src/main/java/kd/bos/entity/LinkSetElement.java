// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

/** The link set of a bill: the entities whose rows record the source rows they came from. */
public class LinkSetElement {
    private final List<LinkSetItemElement> items = new ArrayList<>();

    public List<LinkSetItemElement> getItems() {
        return items;
    }
}
