/*
 * Builds pur_checkrelation records that tie together a purchase-order entry, the entry that wrote
 * a quantity and the entry that was written to. createRelationObj fills in the entry ids, the
 * quantity and the time. setRelationData must run after it, because it reads the srcentryid set
 * there to find the source bill id in CheckWriteDataEntity. Nothing is saved here.
 */
package kd.scm.common.util.check;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 回写关联关系（pur_checkrelation）：入库单/收货单分录回写到送货单分录的数量记录
 */
public final class CheckRelationUtil {

    public static final String PUR_CHECKRELATION = "pur_checkrelation";

    private CheckRelationUtil() {
    }

    /**
     * 新建一条关联关系：来源订单分录、写数单据分录、被回写单据分录及本次回写数量
     */
    public static DynamicObject createRelationObj(String poEntryId, String srcEntryId, String targetEntryId, BigDecimal qty) {
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(PUR_CHECKRELATION);
        relation.set("poentryid", poEntryId);
        relation.set("srcentryid", srcEntryId);
        relation.set("tarentryid", targetEntryId);
        relation.set("qty", qty);
        // createtime is the moment the record is built in memory, not when it is saved.
        relation.set("createtime", new Date());
        return relation;
    }

    /**
     * 填写关联关系的单据信息：写数单据（来源）与被回写单据（目标）的实体和单据
     */
    public static void setRelationData(DynamicObject targetBill, DynamicObject relation, CheckWriteDataEntity writeData) {
        relation.set("srcentitykey", writeData.getSrcEntityKey());
        relation.set("srcbillid", writeData.getEntryIdBillId(relation.getString("srcentryid")));
        relation.set("tarentitykey", writeData.getTarEntityKey());
        // The target bill id and number come from the bill itself; only the source bill id depends
        // on the write-data lookup.
        relation.set("tarbillid", targetBill.getPkValue().toString());
        relation.set("tarbillno", targetBill.getString("billno"));
    }
}
