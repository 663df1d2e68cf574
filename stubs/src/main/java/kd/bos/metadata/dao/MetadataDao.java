// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.metadata.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.metadata.form.FormMetadata;

/** The designer's saved form metadata; the id of a form is its number here. */
public class MetadataDao {
    private static final Map<String, FormMetadata> FORMS = new ConcurrentHashMap<>();

    /** The host's part: form metadata as the designer saved it. */
    public static void save(FormMetadata formMetadata) {
        FORMS.put(formMetadata.getKey().toLowerCase(), formMetadata);
    }

    /** The id of the metadata of that number, or null when none was saved. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number != null && FORMS.containsKey(number.toLowerCase()) ? number.toLowerCase() : null;
    }

    public static FormMetadata readRuntimeMeta(String id, MetaCategory category) {
        return id == null ? null : FORMS.get(id.toLowerCase());
    }
}
