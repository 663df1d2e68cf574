// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.metadata.form;

import java.util.function.Supplier;

import kd.bos.form.control.Control;

/** The design-time description of a control; it builds the runtime control of its key. */
public class ControlAp<T extends Control> {
    private final String key;
    private final Supplier<T> builder;

    public ControlAp(String key, Supplier<T> builder) {
        this.key = key;
        this.builder = builder;
    }

    public String getKey() {
        return key;
    }

    public T buildRuntimeControl() {
        T control = builder.get();
        control.setKey(key);
        return control;
    }
}
