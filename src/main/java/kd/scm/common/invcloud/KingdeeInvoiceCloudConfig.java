/*
 * Reads invoice-cloud settings and turns them into flags, page URLs and an InvoiceCloudCfg bean
 * for an invoice title organization. Simple key/value settings come from pur_updateparamconfig
 * through get, and getBoolean, the domain and URL builders and the mode lookup all build on it.
 * getConfig is the central entry point. It picks single-organization or group mode from the
 * configpattern setting, loads enabled rows of the matching entity and maps them to
 * InvoiceCloudCfg. It memoizes each result per org id in ThreadCache, including a miss, and
 * reimed_ci, getCompanyNameBy and getTicketParam all read through it.
 */
package kd.scm.common.invcloud;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scm.common.invcloud.bean.aws.InvoiceCloudCfg;
import kd.scm.common.invcloud.bean.aws.InvoiceTitleTax;
import kd.scm.common.util.ParamUtil;

import org.apache.commons.lang3.StringUtils;

public class KingdeeInvoiceCloudConfig {
	/**
	 *	logger 对象
	 */
	private static final Log logger = LogFactory.getLog(KingdeeInvoiceCloudConfig.class);
	/**
	 *	发票云多组织集团配置表
	 */
	private static final String ER_BD_KDINVOICECLOUDCFGCT = "er_bd_kdinvoicecloudcfgct";
	/**
	 *	发票云组织配置表
	 */
	public static final String ER_BD_KDINVOICECLOUDCFG = "er_bd_kdinvoicecloudcfg";
	/**
	 * 集团多组织缓存key拼接符
	 */
	public static final String KEY_APLIT = "::";

	/**
	 * Sentinel placed in ThreadCache for a lookup that found nothing, so a miss is cached and is
	 * not mistaken for a key that was never looked up.
	 */
	private static final Object NULL_OBJECT = new Object();

    /**
     * Yields null rather than false when the org has no enabled config, so callers can tell "not
     * configured" apart from "off".
     */
    public static Boolean reimed_ci(Long companyId){
    	InvoiceCloudCfg config = getConfig(companyId);
    	return config == null ? null : config.getReimedCi();
    }

	/**
	 * @param companyId 发票抬头组织id
	 * @return 发票抬头名
	 */
    public static String getCompanyNameBy(Long companyId) {
		InvoiceCloudCfg config = getConfig(companyId);
    	return config == null ? null : config.getFirmname();
	}
    //收到税控发票参数拼接顺序：收到税控发票，抬头税号不匹配，抬头税号不存在，发票验真不通过，识别不通过
    public static String getTicketParam(Long companyId){
    	// One 0/1 digit per flag in the order noted above; e.g. reimed true, name mismatch false,
    	// the rest true gives "10111". With no config every flag counts as on.
    	InvoiceCloudCfg config = getConfig(companyId);
    	if(config == null){
    		return "11111";
    	}
    	return (config.getReimedCi() ? "1" : "0")
    	 +(config.getNameNotMatchCi() ? "1" : "0")
    	 +(config.getTaxNumNotMatchCi() ? "1" : "0") 
    	 +(config.getCheckNotPassCi() ? "1" : "0")
    	 +(config.getBuyerNameLessEqual5Ci() ? "1" : "0");
    }
    
    /**
     * @return 发票云配置模式 1：单组织模式,2：集团模式
     */
    public static String getInvoiceConfigPattern() {
    	// An absent setting comes back as an empty string, which getConfig treats as
    	// single-organization mode.
    	String result = get("invoicecloud.configpattern");
    	return result;
	}
    /**
     * 	判断是能否使用发票云
     * @return true:能, false:否
     */
    public static boolean isEnableXhInvoiceCloud(){
    	// Only the stored value "aws" turns this off; a missing parameter or any other value means
    	// enabled.
    	Object isenableinvcloud = ParamUtil.getParamObj("eae607fb000143ac", "invoicecloudxh");
		if (isenableinvcloud != null) {
			String isenableinvcloudStr = String.valueOf(isenableinvcloud);
			if("aws".equals(isenableinvcloudStr)){
				return false;
			}
		}
		return true;
    }
    /**
     * 配置的发票 Select URL
     * @return PC URL
     */
    public static String getInvoiceSelectURL_PC(){
    	String domain = getInvoiceDomain();
    	// Domain and stored path are joined as-is with no separator added, and a missing setting
    	// contributes an empty part.
    	return domain + get("invoicecloud.pc_surl_prod");
    }
  //获取invoiceListPC页面地址
    public static String getInvoiceListURL_PC(){
    	String domain = getInvoiceDomain();
    	return domain + get("invoicecloud.pc_vlisturl_prod");
    }
    //获取invoiceView页面地址
    public static String getInvoiceViewURL_PC(){
    	String domain = getInvoiceDomain();
    	return domain + get("invoicecloud.pc_vurl_prod");
    }
    public static String getInvoiceDomain(){
    	// getBoolean maps a blank setting to false, so with nothing configured the production
    	// domain is used, matching isProduct.
    	boolean not_prod = getBoolean("invoicecloud.not_prod");
		//判断当前使用的是否是生产环境
    	return not_prod == true ? get("invoicecloud.domain_test"):get("invoicecloud.domain_prod");
    }
    public static String gridParam(){
    	// Used only when the setting is blank; a configured value is trimmed first.
    	String defaultGridParam = "1100";
    	String result =  get("invoicecloud.gridParam");
    	if(StringUtils.isNotBlank(result)){
    		return result.trim();
    	}
    	return defaultGridParam;
    }
    //注意项目的发票云，是否使用生产环境要与这里的判断结果一致，否则对接发票云可能出现问题
    public static boolean isProduct(){
		String notProduct = get("invoicecloud.not_prod");
		if(StringUtils.isBlank(notProduct)){
			return true;
		}
		// Boolean.parseBoolean accepts only case-insensitive "true"; e.g. "TRUE" means not
		// production, while "yes" or "1" parse as false and so mean production.
		return !Boolean.parseBoolean(notProduct);//not_prod
    }
    public static String get(String key){
    	String paramvalue = "";
    	// Single lookup by paramkey through the platform's cached loader; paramvalue stays "" when
    	// no row matches.
    	DynamicObject queryOne = BusinessDataServiceHelper.loadSingleFromCache("pur_updateparamconfig","id,paramvalue,paramkey",new QFilter[]{new QFilter("paramkey", "=", key)});
    	if(queryOne!=null) {
    		paramvalue = queryOne.getString("paramvalue");
    	}
    	return paramvalue;
    }
    public static boolean getBoolean(String key){
    	String value = get(key);
    	if(StringUtils.isBlank(value)){
    		return false;
    	}
    	// Same parsing as isProduct: only case-insensitive "true" yields true.
    	return Boolean.parseBoolean(value);
    }

	/**
	 * @param invoiceOrgId 发票抬头id
	 * @return 返回发票云配置信息
	 */
	public static InvoiceCloudCfg getConfig(Long invoiceOrgId) {
		if (invoiceOrgId == null) {
			return null;
		}
		// The key carries the org id, so each org is cached separately for the current thread.
		String key = String.format("kd.scm.common.invcloud.KingdeeInvoiceCloudConfig.getConfig(Long),%s", invoiceOrgId);
		Object value = null;
		if (ThreadCache.exists(key)) {
			value = ThreadCache.get(key);
			if (value == NULL_OBJECT) {
				value = null;
			}
		} else {
			String invoiceConfigPattern = getInvoiceConfigPattern();
			// Only a trimmed value of exactly "2" selects group mode; blank, "1" or any other
			// value falls back to the per-organization lookup.
			if (StringUtils.isNotEmpty(invoiceConfigPattern) && StringUtils.equals(invoiceConfigPattern.trim(), "2")) {
				value = getGroupConfig(invoiceOrgId);
			} else {
				value = getConfigOrgId(invoiceOrgId);
			}
			if (value == null) {
				// Storing the sentinel instead of null lets exists() report a hit for a negative
				// result, so a missing config is not queried again.
				ThreadCache.put(key, NULL_OBJECT);
			} else {
				ThreadCache.put(key, value);
			}
		}
		return (InvoiceCloudCfg) value;
	}

	/**
	 * @param invoiceOrgId 发票抬头组织id
	 * @return 单组织模式获取发票配置
	 */
	private static InvoiceCloudCfg getConfigOrgId(Long invoiceOrgId) {
		// Both conditions must hold: disabled rows for the org are ignored and the result is null.
		QFilter[] filters = new QFilter[] { new QFilter("org.id", "=", invoiceOrgId), new QFilter("enable", "=", true) };
		DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache(ER_BD_KDINVOICECLOUDCFG, filters);
		if (config == null) {
			return null;
		}
		InvoiceCloudCfg invoiceCloudCfgBO = transferInvoiceCfg(config);
		long id = config.getLong("id");
		logger.info("获取组织模式发票云配置id: " + id);
		// Single mode records only the entity name and org; unlike group mode, no id is set on the
		// bean.
		invoiceCloudCfgBO.setEntityName(ER_BD_KDINVOICECLOUDCFG);
		invoiceCloudCfgBO.setInvoiceOrgId(invoiceOrgId);
		invoiceCloudCfgBO.setInvoiceOrgId(invoiceOrgId);
		return invoiceCloudCfgBO;
	}

	/**
	 * @param config 组织模式下发票配置信息
	 * @return 转成InvoiceCloudCfg 对象
	 */
	public static InvoiceCloudCfg transferInvoiceCfg(DynamicObject config) {
		if (config == null) {
			return null;
		} else {
			InvoiceCloudCfg invoiceCloudCfgBO = new InvoiceCloudCfg();
			invoiceCloudCfgBO.setClientId(config.getString("client_id"));
			invoiceCloudCfgBO.setClientSecret(config.getString("client_secret"));
			invoiceCloudCfgBO.setEncryptKey(config.getString("encrypt_key"));
			invoiceCloudCfgBO.setReimedCi(config.getBoolean("reimed_ci"));
			invoiceCloudCfgBO.setNameNotMatchCi(config.getBoolean("namenotmatch_ci"));
			invoiceCloudCfgBO.setTaxNumNotMatchCi(config.getBoolean("taxnumnotmatch_ci"));
			invoiceCloudCfgBO.setCheckNotPassCi(config.getBoolean("checknotpass_ci"));
			invoiceCloudCfgBO.setBuyerNameLessEqual5Ci(config.getBoolean("buyernamele5_ci"));
			String firmName = config.getString("firmname");
			//发票抬头中有英文括号的情况下，和查询发票云列表回写时的名称无法匹配上，故替换为中文括号
			firmName = firmName.replaceAll("\\(", "（").replaceAll("\\)","）");
			invoiceCloudCfgBO.setFirmname(firmName);
			invoiceCloudCfgBO.setTaxRegnum(config.getString("taxregnum"));
			return invoiceCloudCfgBO;
		}

	}

	/**
	 * @param invoiceOrgId 发票抬头组织id
	 * @return 获取集团模式下发票云配置信息
	 */
	private static InvoiceCloudCfg getGroupConfig(Long invoiceOrgId) {
		// getBaseDataFilter limits group-mode rows to those usable by this org under the
		// platform's base-data rules.
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(ER_BD_KDINVOICECLOUDCFGCT, invoiceOrgId);
		QFilter enableQFilter = new QFilter("enable", "=", true);
		Map<Object, DynamicObject> configMap =
				BusinessDataServiceHelper.loadFromCache(ER_BD_KDINVOICECLOUDCFGCT, new QFilter[]{baseDataFilter, enableQFilter});
		if (configMap == null || configMap.isEmpty()) {
			return null;
		}
		//获取集团下所有配置
		Collection<DynamicObject> configs = configMap.values();
		// Ordering: rows created by this org come first, then rows with ctrlstrategy "7", then the
		// most recently modified. The first row supplies credentials and flags. E.g. if neither
		// row was created here and only one has strategy "7", that row wins whatever its date.
		DynamicObject mainConfig = configs.stream().sorted((c1, c2) -> {
			//本组织创建的配置优先
			Long createOrg1 = getPk(c1.getDynamicObject("createorg"));
			Long createOrg2 = getPk(c2.getDynamicObject("createorg"));
			if (Objects.equals(createOrg1, invoiceOrgId) && !Objects.equals(createOrg2, invoiceOrgId)) {
				return -1;
			}
			if (Objects.equals(createOrg2, invoiceOrgId) && !Objects.equals(createOrg1, invoiceOrgId)) {
				return 1;
			}
			//按控制策略判断
			String ctlStrategy1 = c1.getString("ctrlstrategy");
			String ctlStrategy2 = c2.getString("ctrlstrategy");
			if ("7".equals(ctlStrategy1) && !"7".equals(ctlStrategy2)) {
				return -1;
			}
			if ("7".equals(ctlStrategy2) && !"7".equals(ctlStrategy1)) {
				return 1;
			}
			Date modifyDate1 = c1.getDate("modifytime");
			Date modifyDate2 = c2.getDate("modifytime");
			// A newer modifytime sorts earlier, so the latest edited row leads among otherwise
			// equal candidates.
			if (modifyDate1.compareTo(modifyDate2) < 0) {
				return 1;
			} else {
				return -1;
			}
		}).findFirst().orElse(null);
		// configMap was checked to be non-empty above, so findFirst returns a row here.
		InvoiceCloudCfg invoiceCloudCfgBO = new InvoiceCloudCfg();
		long id = mainConfig.getLong("id");

		logger.info("获取集团模式发票云配置id: " + id);

		invoiceCloudCfgBO.setId(id);
		invoiceCloudCfgBO.setEntityName(ER_BD_KDINVOICECLOUDCFGCT);
		invoiceCloudCfgBO.setClientId(mainConfig.getString("client_id"));
		invoiceCloudCfgBO.setClientSecret(mainConfig.getString("client_secret"));
		invoiceCloudCfgBO.setEncryptKey(mainConfig.getString("encrypt_key"));
		invoiceCloudCfgBO.setReimedCi(mainConfig.getBoolean("reimed_ci"));
		invoiceCloudCfgBO.setNameNotMatchCi(mainConfig.getBoolean("namenotmatch_ci"));
		invoiceCloudCfgBO.setTaxNumNotMatchCi(mainConfig.getBoolean("taxnumnotmatch_ci"));
		invoiceCloudCfgBO.setCheckNotPassCi(mainConfig.getBoolean("checknotpass_ci"));
		invoiceCloudCfgBO.setBuyerNameLessEqual5Ci(mainConfig.getBoolean("buyernamele5_ci"));
		invoiceCloudCfgBO.setInvoiceOrgId(invoiceOrgId);

		// Tax numbers and names from every usable row, not just the main one, are joined with "="
		// in configMap iteration order rather than sort order. E.g. rows with "T1" and a blank
		// number give "T1=".
		String taxRegNums = configs.stream().map(config->
				StringUtils.defaultIfBlank(config.getString("taxregnum"), "")).collect(Collectors.joining("="));

		String firmnames = configs.stream().map(config->
				StringUtils.defaultIfBlank(config.getString("firmname").replaceAll("\\(", "（").replaceAll("\\)","）"),"")).collect(Collectors.joining("="));

		// Keeps each name with its own tax number, so callers need not split the joined strings to
		// pair them.
		List<InvoiceTitleTax> titleTaxList = configs.stream().map(config-> new InvoiceTitleTax(config.getString("firmname").replaceAll("\\(", "（").replaceAll("\\)","）"),config.getString("taxregnum")))
				.collect(Collectors.toList());


		invoiceCloudCfgBO.setTaxRegnum(taxRegNums);
		invoiceCloudCfgBO.setFirmname(firmnames);
		invoiceCloudCfgBO.setTitleTaxList(titleTaxList);

		return invoiceCloudCfgBO;
	}


	/**
	 * 从DynamicObject、Long或Integer中取主键
	 */
	public static Long getPk(Object entity) {
		// A DynamicObject's primary key is cast to Long and an Integer is widened. Any other
		// input, null included, gives null, which in the comparator never equals a non-null
		// invoiceOrgId.
		if (entity instanceof DynamicObject) {
			return (Long)((DynamicObject) entity).getPkValue();
		}
		else if (entity instanceof Long) {
			return (Long) entity;
		}
		else if (entity instanceof Integer) {
			return Long.valueOf(entity.toString());
		}
		return null;
	}
}
