/*
 * When supplier life-cycle management is enabled, checks each bill against the quit or invalid
 * organizations found for its name and social credit code, excluding the bill itself. An error is
 * added only when that set is non-empty and lacks the bill's own organization, with a message
 * chosen by the bill's entity type.
 */
package kd.scm.common.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.util.SupplierLifeCycleManagerUtil;

/**
 * 审批组织为退网组织校验
 */
public class SupplierCheckAuditOrgIsQuitOrgValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // When management is disabled the loop is skipped, so no bill gets an error.
        if (SupplierLifeCycleManagerUtil.isEnableSupplierLifeCycleManager()) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject data = dataEntity.getDataEntity();
                String billName = data.getDynamicObjectType().getName();
                String name = data.getString("name");
                String societycreditcode = data.getString("societycreditcode");
                // The organization id is boxed to Long for the lookup in the set below.
                long curOrg = data.getLong("org.id");
                Object pkValue = data.getPkValue();
                // 获取退网或失效的组织,排除当前单据
                Set<Long> quitOrgSet = SupplierLifeCycleManagerUtil.getQuitOrInvalidOrgExcludeCurBillSet(name, societycreditcode, pkValue);
                // No matching organizations means the bill passes.
                if (quitOrgSet == null || quitOrgSet.isEmpty()) {
                    continue;
                }
                // The bill also passes when its organization is in the set.
                if (quitOrgSet.contains(curOrg)) {
                    continue;
                }
                // Bill types other than these two get no error.
                if ("srm_supplierreg".equals(billName)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("当前审批组织下不满足注册条件，请重新选择。",
                            "SupplierCheckAuditOrgIsQuitOrgValidator_0", "scm-common", new Object[0]));
                } else if ("adm_companyinfo_register".equals(billName)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("当前注册审批单位下不满足注册条件，请重新选择。",
                            "SupplierCheckAuditOrgIsQuitOrgValidator_1", "scm-common", new Object[0]));
                }
            }
        }
    }
}
