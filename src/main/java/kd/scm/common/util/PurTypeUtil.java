/*
 * Lists the ids of purchase types whose check type equals the given code, using one query on
 * pbd_purtype per call. A code that matches nothing gives an empty list.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 采购类型（pbd_purtype）
 */
public final class PurTypeUtil {

    private static final String PBD_PURTYPE = "pbd_purtype";

    private PurTypeUtil() {
    }

    /**
     * 按对账类型取采购类型id
     * @param checkType 1 按收货对账，2 按入库对账
     */
    public static List<Object> getPurTypeByCheckType(String checkType) {
        List<Object> ids = new ArrayList<>();
        QueryServiceHelper.query(PBD_PURTYPE, "id", new QFilter[] {new QFilter("checktype", "=", checkType)})
                .forEach(row -> ids.add(row.get("id")));
        return ids;
    }
}
