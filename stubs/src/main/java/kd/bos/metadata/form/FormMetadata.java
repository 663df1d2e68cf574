// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

/** A form's design-time metadata: its key (the form number) and its controls. */
public class FormMetadata {
    private String key;
    private final List<ControlAp<?>> items = new ArrayList<>();

    public FormMetadata(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
