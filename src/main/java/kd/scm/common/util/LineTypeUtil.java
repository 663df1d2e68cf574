/*
 * Reads facts about an entry row's line type: whether it controls by amount and whether it needs
 * acceptance. Both answers are false when the row has no line type. It also lists line type ids
 * split by their storage flag, querying bd_linetype on each call.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 行类型（bd_linetype）：控制准则（按数量/按金额）、是否验收、是否库存
 */
public final class LineTypeUtil {

    private static final String BD_LINETYPE = "bd_linetype";

    /** 控制准则：按数量 */
    public static final String CONTROLCRITERION_QTY = "1";
    /** 控制准则：按金额 */
    public static final String CONTROLCRITERION_AMOUNT = "2";

    private LineTypeUtil() {
    }

    /**
     * 分录行的行类型是否按金额控制
     */
    public static boolean isAmountLineTypeControlCriterion(DynamicObject entryRow) {
        DynamicObject lineType = entryRow.getDynamicObject("linetype");
        // Only the code "2" counts as amount control; the quantity code "1", any other code or a
        // missing one returns false.
        return lineType != null && CONTROLCRITERION_AMOUNT.equals(lineType.getString("controlcriterion"));
    }

    /**
     * 分录行的行类型是否需要验收
     */
    public static boolean isLineTypeacceptance(DynamicObject entryRow) {
        DynamicObject lineType = entryRow.getDynamicObject("linetype");
        return lineType != null && lineType.getBoolean("acceptance");
    }

    /**
     * 库存类（或非库存类）行类型的id
     */
    public static List<Object> getLineTypeByStorage(boolean isStorage) {
        List<Object> ids = new ArrayList<>();
        // Each matching row adds its raw id in query order, so an empty list means that no line
        // type carries that flag.
        QueryServiceHelper.query(BD_LINETYPE, "id", new QFilter[] {new QFilter("isstorage", "=", isStorage)})
                .forEach(row -> ids.add(row.get("id")));
        return ids;
    }
}
