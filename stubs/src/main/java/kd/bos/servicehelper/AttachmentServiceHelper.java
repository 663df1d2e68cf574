// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * A bill's attachment panel over bos_attachment rows (FBillType = form, FInterID = bill id as text,
 * fattachmentpanel = panel, FNUMBER = uid, FFileId = file url).
 */
public class AttachmentServiceHelper {
    private static final String ATTACHMENT = "bos_attachment";

    /** Binds uploaded files ({uid, name, url, size}) to the bill's panel. */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, Object> attachment : attachments) {
            DynamicObject row = new DynamicObject(Store.type(ATTACHMENT));
            String name = String.valueOf(attachment.get("name"));
            row.set("FNUMBER", attachment.get("uid"));
            row.set("FBillType", formId);
            row.set("FInterID", String.valueOf(pkId));
            row.set("fattachmentpanel", attachKey);
            row.set("FAttachmentName", name);
            row.set("FaliasFileName", name);
            row.set("FExtName", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
            row.set("FATTACHMENTSIZE", attachment.get("size"));
            row.set("FFileId", attachment.get("url"));
            row.set("FCREATEMEN", RequestContext.get().getUserId());
            row.set("fcreatetime", new Date());
            rows.add(row);
        }
        Store.save(rows.toArray(new DynamicObject[0]));
    }

    public static void remove(String formId, Object pkId, Object fileUid) {
        for (DynamicObject row : find(formId, pkId, null)) {
            if (String.valueOf(fileUid).equals(row.getString("FNUMBER"))) {
                Store.delete(ATTACHMENT, row.getPkValue());
            }
        }
    }

    /** The panel's attachments as the attachment control shows them: uid, name, url, size, type, createdate. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject row : find(formId, pkId, attachKey)) {
            Map<String, Object> attachment = new LinkedHashMap<>();
            attachment.put("uid", row.get("FNUMBER"));
            attachment.put("name", row.get("FAttachmentName"));
            attachment.put("url", row.get("FFileId"));
            attachment.put("size", row.get("FATTACHMENTSIZE"));
            attachment.put("type", row.get("FExtName"));
            attachment.put("createdate", row.get("fcreatetime"));
            result.add(attachment);
        }
        return result;
    }

    private static DynamicObject[] find(String formId, Object pkId, String attachKey) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("FBillType", "=", formId));
        filters.add(new QFilter("FInterID", "=", String.valueOf(pkId)));
        if (attachKey != null) {
            filters.add(new QFilter("fattachmentpanel", "=", attachKey));
        }
        return BusinessDataServiceHelper.load(ATTACHMENT, "id", filters.toArray(new QFilter[0]));
    }
}
