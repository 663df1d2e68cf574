// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.stub.Registry;
import kd.bos.stub.Store;

/**
 * Runs an operation: ids and a number for new bills (all but delete), the validators registered for the entity
 * and operation, then the plain status change (save keeps or starts billstatus A, submit B, audit C, unaudit A;
 * delete removes) and a save of the bills that passed.
 */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] dataEntitiesOrPks, OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object o : dataEntitiesOrPks) {
            DynamicObject bill = o instanceof DynamicObject ? (DynamicObject) o : Store.get(entityNumber, o);
            if (bill != null) {
                bills.add(bill);
            }
        }
        if (!"delete".equals(operationKey)) {
            for (DynamicObject bill : bills) {
                // a new bill gets its ids, and a number where it has none, before the validators see it
                Store.assignIds(bill);
                if (bill.getString("billno").isEmpty()) {
                    bill.set("billno", entityNumber.toUpperCase() + "-" + bill.getPkValue());
                }
            }
        }
        OperationResult result = new OperationResult();
        ExtendedDataEntity[] extended = new ExtendedDataEntity[bills.size()];
        for (int i = 0; i < extended.length; i++) {
            extended[i] = new ExtendedDataEntity(bills.get(i), i);
        }
        Set<Object> failed = new HashSet<>();
        for (Supplier<? extends AbstractValidator> supplier : Registry.validators(entityNumber, operationKey)) {
            AbstractValidator validator = supplier.get();
            validator.setDataEntities(extended);
            validator.setOperateKey(operationKey);
            validator.setEntityKey(entityNumber);
            validator.setOption(option == null ? OperateOption.create() : option);
            validator.validate();
            for (OperateErrorInfo error : validator.getErrors()) {
                result.getAllErrorOrValidateInfo().add(error);
                failed.add(Store.key(error.getPkValue()));
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (!failed.contains(Store.key(bill.getPkValue()))) {
                passed.add(bill);
            }
        }
        for (DynamicObject bill : passed) {
            String status = bill.getString("billstatus");
            switch (operationKey) {
                case "save":
                    bill.set("billstatus", status.isEmpty() ? "A" : status);
                    break;
                case "submit":
                    bill.set("billstatus", "B");
                    break;
                case "audit":
                    bill.set("billstatus", "C");
                    break;
                case "unaudit":
                    bill.set("billstatus", "A");
                    break;
                default:
                    break;
            }
            if ("delete".equals(operationKey)) {
                Store.delete(entityNumber, bill.getPkValue());
            } else {
                Store.save(new DynamicObject[] {bill});
            }
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        result.setSuccess(failed.isEmpty());
        if (!failed.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            result.getAllErrorOrValidateInfo().forEach(e -> sb.append(e.getMessage()));
            result.setMessage(sb.toString());
        }
        return result;
    }
}
