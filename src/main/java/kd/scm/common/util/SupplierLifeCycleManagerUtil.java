/*
 * Static helpers for the supplier lifecycle: reading whether the lifecycle feature is on, checking
 * for open aptitude exams, finding the orgs whose suppliers for a credit code have only quit or
 * been invalidated, checking a supplier's status before a target bill is made, and pushing a
 * supplier into that bill. Each public org-set method reads adm_supplier rows by credit code. It
 * returns an empty set when another srm_supplier has the same name under a different credit code;
 * otherwise a private helper starts from getAllQuitOrInvalidOrgSet and removes orgs.
 * checkSupplierStatus and pushBizBill both report through a map with a success flag and, on
 * failure, a msg string. No state is kept between calls.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.scm.common.constant.SupplierLifeCycleConstant;

public class SupplierLifeCycleManagerUtil {
	
	/**
	 * 是否启用供应商全生命周期管理
	 * @return 是否启用供应商全生命周期管理
	 */
	public static boolean isEnableSupplierLifeCycleManager() {
		// The flag counts as on only when a row with this parameter key is found and its value is
		// exactly "Y"; a missing row or any other value, including lowercase "y", yields false.
		QFilter qFilter = new QFilter("paramkey", "=", "enablesupplierlifecycle");
		DynamicObject dyn = QueryServiceHelper.queryOne("pur_updateparamconfig", "id,paramvalue,paramkey",
				qFilter.toArray());
		if (dyn != null && "Y".equals(dyn.getString("paramvalue"))) {
			return true;
		}
		return false;
	}
	
	/**
	 * 是否存在未完成的SRM资格审查业务单据
	 * @param name 供应商名称
	 * @param societycreditcode 供应商统一社会信用代码
	 * @return 存在未完成的SRM资格审查业务单据
	 */
	public static boolean hasUncompletedSrmAptitudeBill(String name, String societycreditcode) {
		// Any aptitude exam bill whose audit status is anything other than "E" and whose supplier
		// has the given credit code counts as uncompleted; the match uses the credit code alone.
		QFilter qf = new QFilter("auditstatus", "!=", "E")
				.and("supplier.societycreditcode", "=", societycreditcode);
		return QueryServiceHelper.exists("srm_aptitudeexam", new QFilter[] { qf });
	}
	
	/**
	 * 各个业务根据信用代码或供应商名称获取已退出供应商并排除有效注册供应商的组织
	 * 
	 * @param name          供应商名称
	 * @param creditno      信用代码
	 * @return 已退出供应商并排除有效注册供应商的组织ID集合
	 */
	public static Set<Long> getQuitOrInvalidOrgVaildRegistrationSet(String name, String creditno) {
		// All adm_supplier rows with this credit code are read before the name check runs; if a
		// srm_supplier with the same name but a different credit code exists, those rows are
		// discarded and an empty set is returned.
		QFilter qf = new QFilter("societycreditcode", "=", creditno);
		DynamicObjectCollection existsQuitSupplier = QueryServiceHelper.query("adm_supplier",
				"id,org,supplier_status", new QFilter[] { qf });
		// 与其他信用代码的供应商重名时返回空集合
		return existsNameOnOthersSupplier(name, creditno) ? new HashSet<>(16)
				: getQuitOrInvalidOrgVaildRegistrationSet(existsQuitSupplier);
	}
	
	/**
	 * 各个业务根据信用代码或供应商名称获取已退出或已作废供应商并排除有效注册供应商的组织
	 * 
	 * @param existsQuitSupplier 按信用代码查询的供应商集合
	 * @return 已退出或已作废供应商并排除有效注册供应商的组织ID集合
	 */
	private static Set<Long> getQuitOrInvalidOrgVaildRegistrationSet(
			DynamicObjectCollection existsQuitSupplier) {
		// The base set already holds only orgs where every row for this credit code is quit or
		// invalid; for example, quit rows in orgs 1 and 2 plus a normal row in org 3 give {1, 2}.
		Set<Long> quitOrgSet = getQuitOrInvalidOrgSet(existsQuitSupplier);
		// 只要该信用代码存在有效注册供应商，就不锁库
		for (DynamicObject supplier : existsQuitSupplier) {
			long supplier_status = supplier.getLong("supplier_status");
			// A single registered row in any org empties the whole result, so {1, 2} above becomes
			// {} if any row has the registered status.
			if (supplier_status == SupplierLifeCycleConstant.SUPSTATUS_REGISTER.longValue()) {
				quitOrgSet.clear();
				break;
			}
		}
		return quitOrgSet;
	}
	
	/**
	 * 各个业务根据信用代码或供应商名称获取已退出或已作废供应商并排除其他供应商存在的组织
	 * 
	 * @param name          供应商名称
	 * @param creditno      信用代码
	 * @return 已退出或作废供应商并排除其他供应商存在的组织ID集合
	 */
	public static Set<Long> getQuitOrInvalidOrgSet(String name, String creditno) {
		QFilter qf = new QFilter("societycreditcode", "=", creditno);
		DynamicObjectCollection existsQuitSupplier = QueryServiceHelper.query("adm_supplier",
				"id,org,supplier_status", new QFilter[] { qf });
		// 与其他信用代码的供应商重名时返回空集合
		return existsNameOnOthersSupplier(name, creditno) ? new HashSet<>(16)
				: getQuitOrInvalidOrgSet(existsQuitSupplier);
	}
	
	/**
	 * 各个业务根据信用代码或供应商名称获取已退出或已作废供应商的组织
	 * 
	 * @param existsQuitSupplier 按信用代码查询的供应商集合
	 * @return 已退出或已作废供应商的组织ID集合
	 */
	private static Set<Long> getQuitOrInvalidOrgSet(DynamicObjectCollection existsQuitSupplier) {
		// Seeds the set with every org that has at least one quit or invalid row, then removes the
		// orgs that also have a row in any other status.
		Set<Long> quitOrgSet = getAllQuitOrInvalidOrgSet(existsQuitSupplier);
		for (DynamicObject supplier : existsQuitSupplier) {
			long supplier_status = supplier.getLong("supplier_status");
			long org = supplier.getLong("org");
			// 组织下存在非退出、非作废状态的供应商时排除该组织
			if (supplier_status != SupplierLifeCycleConstant.SUPSTATUS_QUIT.longValue()
					&& supplier_status != SupplierLifeCycleConstant.SUPSTATUS_INVALID.longValue()) {
				// Removal wins whatever the row order: org 1 with one quit row and one normal row
				// ends up excluded, while org 2 with only invalid rows stays.
				quitOrgSet.remove(org);
			}
		} 
		return quitOrgSet;
	}
	
	/**
	 * 各个业务根据信用代码或供应商名称获取已退出或已作废供应商并排除非当前绑定供应商的组织
	 * 
	 * @param name          供应商名称
	 * @param creditno      信用代码
	 * @param curBillId     当前绑定供应商
	 * @return 已退出或作废供应商并排除非当前绑定供应商的组织ID集合
	 */
	public static Set<Long> getQuitOrInvalidOrgExcludeCurBillSet(String name, String creditno, Object curBillId) {
		// The name clash check against srm_supplier takes priority; otherwise the credit code rows
		// and the current supplier id go to the private overload.
		QFilter qf = new QFilter("societycreditcode", "=", creditno);
		DynamicObjectCollection existsQuitSupplier = QueryServiceHelper.query("adm_supplier",
				"id,org,supplier_status", new QFilter[] { qf });
		// 与其他信用代码的供应商重名时返回空集合
		return existsNameOnOthersSupplier(name, creditno) ? new HashSet<>(16)
				: getQuitOrInvalidOrgExcludeCurBillSet(existsQuitSupplier, name, creditno, curBillId);
	}
	
	/**
	 * 各个业务根据信用代码或供应商名称获取已退出或已作废供应商并排除非当前绑定供应商的组织
	 * 
	 * @param existsQuitSupplier 按信用代码查询的供应商集合
	 * @param name          供应商名称
	 * @param creditno      信用代码
	 * @param curBillId     当前绑定供应商
	 * @return 已退出或作废供应商并排除非当前绑定供应商的组织ID集合
	 */
	@SuppressWarnings("unchecked")
	private static Set<Long> getQuitOrInvalidOrgExcludeCurBillSet(DynamicObjectCollection existsQuitSupplier, String name,
			String creditno, Object curBillId) {
		// A second query fetches the same credit code rows minus the current supplier, so that
		// supplier's own status never removes its org.
		QFilter qf = new QFilter("societycreditcode", "=", creditno).and("id", "!=", curBillId);
		DynamicObjectCollection existsQuitSupplierUnCurBill = QueryServiceHelper.query("adm_supplier", "id,org,supplier_status",
				new QFilter[] { qf });
		// The seed still comes from all rows, including the current one; for example, current id
		// 10 normal in org 1 and id 11 quit in org 1 keep org 1, because only row 11 is checked
		// for removal.
		Set<Long> quitOrgSet = getAllQuitOrInvalidOrgSet(existsQuitSupplier);
		for (DynamicObject supplier : existsQuitSupplierUnCurBill) {
			long supplier_status = supplier.getLong("supplier_status");
			long org = supplier.getLong("org");
			// 组织下存在非当前单据的非退出、非作废状态供应商时排除该组织
			if (supplier_status != SupplierLifeCycleConstant.SUPSTATUS_QUIT.longValue()
					&& supplier_status != SupplierLifeCycleConstant.SUPSTATUS_INVALID.longValue()) {
				quitOrgSet.remove(org);
			}
		} 
		return quitOrgSet;
	}
	
	/**
	 * 所有已退出或已作废的供应商的组织
	 * 
	 * @param existsQuitSupplier 按信用代码查询的供应商集合
	 * @return 所有已退出或已作废的供应商的组织ID集合
	 */
	private static Set<Long> getAllQuitOrInvalidOrgSet(DynamicObjectCollection existsQuitSupplier) {
		// Each quit or invalid row adds its org once, since the set drops duplicates; an empty
		// collection yields an empty set.
		Set<Long> quitOrgSet = new HashSet<>(16);
		for (DynamicObject supplier : existsQuitSupplier) {
			long supplier_status = supplier.getLong("supplier_status");
			if (supplier_status == SupplierLifeCycleConstant.SUPSTATUS_QUIT.longValue()
					|| supplier_status == SupplierLifeCycleConstant.SUPSTATUS_INVALID.longValue()) {
				quitOrgSet.add(supplier.getLong("org"));
			}
		}
		return quitOrgSet;
	}
	
	/**
	 * 是否存在信用代码不同的供应商与现在的供应商同名
	 * 
	 * @param name 供应商名称
	 * @param creditno 信用代码号
	 * @return 是否存在信用代码不同的供应商与现在的供应商同名
	 */
	private static boolean existsNameOnOthersSupplier(String name, String creditno) {
		// Looks in srm_supplier, not adm_supplier, for a row with the same name and a different
		// credit code.
		boolean exists = QueryServiceHelper.exists("srm_supplier",
				new QFilter[] { new QFilter("name", "=", name).and("societycreditcode", "!=", creditno) });
		return exists;
	}
	
	 /**
    * 校验供应商状态
    *
    * @param supPk            主键
    * @param tarPushEntityName 目标单据体的key
	* @return Map 返回值
    */
	public static Map<String,Object> checkSupplierStatus(Object supPk, String tarPushEntityName) {
		// The map starts as a success; only a failed rule sets success to false and adds a
		// localized msg, and a target key not listed here passes unchanged.
		Map<String,Object> resultMap = new HashMap<>(8);
        resultMap.put("success", true);
        
		if ("srm_supapprovetemp".equals(tarPushEntityName)) {
        	DynamicObject srm_supplier = QueryServiceHelper.queryOne("srm_supplier", "supplier_status",
					new QFilter[] { new QFilter("id", "=", supPk) });

			// A temporary supplier request needs the supplier to be in potential status; any other
			// status fails.
			long supplier_status = srm_supplier.getLong("supplier_status");
			// 只有潜在供应商才能进行申请临时供应商
			if (SupplierLifeCycleConstant.SUPSTATUS_POTENTIAL.longValue() != supplier_status) {
				resultMap.put("success", false);
				resultMap.put("msg", ResManager.loadKDString("只有潜在供应商才能进行临时供应商申请。", "SupplierLifeCycleManagerUtil_0", "scm-srmcore-common"));
			}
        }else if ("srm_supquit".equals(tarPushEntityName)) {
        	DynamicObject srm_supplier = QueryServiceHelper.queryOne("srm_supplier", "supplier_status",
					new QFilter[] { new QFilter("id", "=", supPk) });
			// A quit request accepts only potential or normal status.
			long supplier_status = srm_supplier.getLong("supplier_status");
			// 只有潜在、合格供应商才能进行退出申请
			if (SupplierLifeCycleConstant.SUPSTATUS_NORMAL.longValue() != supplier_status && SupplierLifeCycleConstant.SUPSTATUS_POTENTIAL.longValue() != supplier_status) {
				resultMap.put("success", false);
				resultMap.put("msg", ResManager.loadKDString("只有潜在、合格供应商才能进行退出申请。", "SupplierLifeCycleManagerUtil_2", "scm-srmcore-common"));
			}
        }else if ("srm_aptitudeexam".equals(tarPushEntityName)) {
        	DynamicObject srm_supplier = QueryServiceHelper.queryOne("srm_supplier", "societycreditcode",
					new QFilter[] { new QFilter("id", "=", supPk) });
			String societycreditcode = srm_supplier.getString("societycreditcode");
			// The aptitude exam and blacklist targets both fail when an enterprise blacklist entry
			// whose number equals the supplier's credit code has audit status "C".
			boolean exists = QueryServiceHelper.exists("srm_blackenterprise",
					new QFilter[] { new QFilter("number", "=", societycreditcode).and("auditstatus", "=", "C") });
			if (exists) {
				resultMap.put("success", false);
				resultMap.put("msg", ResManager.loadKDString("供应商已加入黑名单，请到企业黑名单列表查看具体数据。", "SupplierLifeCycleManagerUtil_4", "scm-srmcore-common"));
			}
        }else if ("srm_blackenterprise".equals(tarPushEntityName)) {
			DynamicObject srm_supplier = QueryServiceHelper.queryOne("srm_supplier", "societycreditcode",
					new QFilter[] { new QFilter("id", "=", supPk) });
			String societycreditcode = srm_supplier.getString("societycreditcode");
			boolean exists = QueryServiceHelper.exists("srm_blackenterprise",
					new QFilter[] { new QFilter("number", "=", societycreditcode).and("auditstatus", "=", "C") });
			if (exists) {
				resultMap.put("success", false);
				resultMap.put("msg", ResManager.loadKDString("供应商已加入黑名单，请到企业黑名单列表查看详情。", "SupplierLifeCycleManagerUtil_4", "scm-srmcore-common"));
			}
        }
		return resultMap;
	}
	
	/**
	 * 下推业务单据
	 * @param supPk             主键
	 * @param tarPushEntityName 目标单据体的key
	 */
	public static Map<String,Object> pushBizBill(Object supPk, String tarPushEntityName) {
		Map<String,Object> resultMap = new HashMap<>(8);
        resultMap.put("success", true);
		// Converts the one selected srm_supplier record into a new bill of the target type and
		// saves it in the same call.
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber("srm_supplier");
		pushArgs.setTargetEntityNumber(tarPushEntityName);
		pushArgs.setBuildConvReport(true);
		// Rights checking is turned off for this push, and a conversion report is built so that
		// each bill's failure message can be read below.
		pushArgs.setHasRight(false);
		List<ListSelectedRow> selectedRowList = new ArrayList<>();
		ListSelectedRow row = new ListSelectedRow();
		row.setPrimaryKeyValue(supPk);
		selectedRowList.add(row);
		pushArgs.setSelectedRows(selectedRowList);
		ConvertOperationResult result = ConvertServiceHelper.pushAndSave(pushArgs);
		if (!result.isSuccess()) {
			resultMap.put("success", Boolean.FALSE);
			StringBuilder message = new StringBuilder();
			// Failure messages from every bill report are joined with no separator; when none has
			// text, a generic localized message is used, so msg is never empty on failure.
			result.getBillReports().forEach(row1 -> message.append(row1.getFailMessage()));
			if (message.length() == 0) {
				message.append(ResManager.loadKDString("botp出现异常。", "SupplierLifeCycleManagerUtil_3", "scm-srmcore-common"));
			}
    		resultMap.put("msg", message.toString());
			return resultMap;
		}
		return resultMap;
	}
}
