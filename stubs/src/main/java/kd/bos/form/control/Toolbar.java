// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

/** A toolbar: its item clicks and uploads go to the listeners plug-ins added. */
public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public Toolbar(String key) {
        super(key);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** The host's part: the user clicked an item of this toolbar. */
    public void itemClick(String itemKey, String operationKey) {
        ItemClickEvent evt = new ItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener listener : new ArrayList<>(itemClickListeners)) {
            listener.itemClick(evt);
        }
    }

    /** The host's part: files were uploaded through this toolbar (their file-service urls). */
    public void upload(Object[] urls) {
        UploadEvent evt = new UploadEvent(this, urls);
        for (UploadListener listener : new ArrayList<>(uploadListeners)) {
            listener.upload(evt);
        }
    }
}
