/*
 * Holds one external API definition and dispatches calls for it to the integration service. The
 * constructor copies the system type, the logging and debug flags and the service name from the
 * configuration. It resolves the data source number through the group's source record and builds
 * the input and output schemas with ApiAccessor. Each call method first checks the debug flag of
 * the meta it is given; when that flag is set, it returns stored mock data for the API number
 * instead of calling out. Otherwise it hands the service name and params, plus the data source for
 * the two ISC calls, to a remote business service.
 */
package kd.scm.common.helper.apiconnector.api;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.common.helper.apiconnector.api.util.JsonHandler;
import kd.scm.common.util.ExceptionUtil;

public class IscApiMeta extends AbstractApiMeta {

	private static final long serialVersionUID = -8591084606201659387L;
	
	private static final Log log = LogFactory.getLog(IscApiMeta.class);

	private String type;
	
	private boolean record_log;

	private boolean isDebug;
	
	private String service;
	
	private String dataSource;

	private ApiParam inputs;
	
	private ApiParam outputs;
	
	private String realDataSource;
	
	public IscApiMeta(){}
	
	public IscApiMeta(DynamicObject cfg){
		super(cfg);
		// type is the external system type; GroupApiMeta uses it as the key that selects this
		// API's input and labels its output.
		this.type = cfg.getString("group.systype");
		this.record_log = cfg.getBoolean("record_log");
		this.isDebug = cfg.getBoolean("isdebug");
		this.service = cfg.getString("full_name");
		DynamicObject source = cfg.getDynamicObject("group.syssource");
		// If the group has no source, or the source record cannot be loaded, dataSource stays null
		// and is passed on as null in the service call.
		if(null != source){
			DynamicObject link = BusinessDataServiceHelper.loadSingleFromCache(source.getPkValue(), "isc_data_source");
			if(null != link){
				this.dataSource = link.getString("number");
			}
		}
		this.inputs = ApiAccessor.getInputSchema(cfg);
		this.outputs = ApiAccessor.getOutputSchema(cfg);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isRecord_log() {
		return record_log;
	}

	public void setRecord_log(boolean record_log) {
		this.record_log = record_log;
	}

	public void setService(String service) {
		this.service = service;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public void setInputs(ApiParam inputs) {
		this.inputs = inputs;
	}


	public void setOutputs(ApiParam outputs) {
		this.outputs = outputs;
	}


	/***
	 * return record_log flag value
	 */
	public boolean isRecordLog(){
		return record_log;
	}
	
	/***
	 * getting the data source
	 * @return
	 */
	public String getDataSource() {
		return dataSource;
	}
	
	/***
	 *  getting the service name,which will be run in the related data source 
	 * @return
	 */
	public String getService() {
		return service;
	}
	
	/***
	 *  return the input parameters definition
	 * @return
	 */
	@Override
	public ApiParam getInputs() {
		return inputs;
	}

	/***
	 * return the output results definition
	 * @return
	 */
	@Override
	public ApiParam getOutputs() {
		return outputs;
	}
	
	/***
	 * return the debug flag
	 * @return
	 */
	public boolean isDebug() {
		return isDebug;
	}

	public void setDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}

	/**
	 * @return the realDataSource
	 */
	public String getRealDataSource() {
		return realDataSource;
	}

	/**
	 * @param realDataSource the realDataSource to set
	 */
	public void setRealDataSource(String realDataSource) {
		this.realDataSource = realDataSource;
	}

	@Override
	public void test(DynamicObject config) {
		
	}

	@Override
	public Object invokeApi(AbstractApiMeta apiMeta, Map<String,Object> params) {
		// The debug check and the remote call both use the meta argument, not this instance.
		final IscApiMeta meta = (IscApiMeta)apiMeta;
		if(meta.isDebug){
			return getMockData(meta.getNumber());
		}
		// 电商网关授权检测
		if (!EcApiUtil.checkEcOpenStatus(meta.getType())) {
			log.warn(EcPlatformEnum.fromVal(meta.getType()).getName() + "电商授权未开通。");
			throw new KDBizException(ResManager.loadKDString("电商授权未开通。", "IscApiMeta_0", "scm-common-helper", new Object[0]));
		}

		// Arguments are passed by position: data source, service name, params and a trailing null.
		return DispatchServiceHelper.invokeBizService(
				"isc",
				"iscb", 
				"IscMetaSchemaService", 
				"callService", 
				new Object[]{meta.getDataSource(),meta.getService(),params,null}
		);
	}
	
	@Override
	public Object invokeApiChangeDataSource(String realDataSource,
			AbstractApiMeta apiMeta, Map<String, Object> params) {
		final IscApiMeta meta = (IscApiMeta)apiMeta;
		if(meta.isDebug){
			return getMockData(meta.getNumber());
		}
		// Unlike invokeApi, no authorization check is made here. The real data source goes in as
		// the second argument to callServiceX.
		return DispatchServiceHelper.invokeBizService(
				"isc",
				"iscb", 
				"IscMetaSchemaService", 
				"callServiceX", 
				new Object[]{meta.getDataSource(),realDataSource,meta.getService(),params,null}
		);
	}
	
	private Object getMockData(String apiNumber){
		Object res = null;
		// Only the first row found for the API number is used.
		String sql = "select fmokejsondata from t_mal_mokedata where FAPINUMBER = ?";
		DBRoute dbRoute = new DBRoute("pur");
		try(DataSet ds = DB.queryDataSet("IscApiMeta.getMockData", dbRoute, sql, new Object[]{apiNumber})){
			if(ds.hasNext()){
				Row row = ds.next();
				String data = row.getString("fmokejsondata");
				// A value enclosed in [ ] is parsed as a list and one enclosed in { } as a map.
				// Anything else is returned as the raw string. Only the first and last characters
				// are checked.
				if(data.startsWith("[") && data.endsWith("]")){
					res = JsonHandler.parseJson2List(data);
				} else if (data.startsWith("{") && data.endsWith("}")){
					res = JsonHandler.parseJson2Map(data);
				} else {
					res = data;
				}
			}
		} catch (Exception e){
			log.info("IscApiMeta.getMockData failed:"+ExceptionUtil.getStackTrace(e));
		}
		return res;
	}
	
	@Override
	public String toString() {
		return "IscApiMeta [type=" + type + ", record_log=" + record_log + ", isDebug=" + isDebug + ", service="
				+ service + ", dataSource=" + dataSource + ", inputs=" + inputs + ", outputs=" + outputs + "]";
	}

	@Override
	public Object callWebApi(AbstractApiMeta apiMeta, Map<String, Object> params) {
		final IscApiMeta meta = (IscApiMeta)apiMeta;
		if(meta.isDebug){
			return getMockData(meta.getNumber());
		}
		// Calls the web API service with only the service name and params; no data source or
		// authorization check is involved.
		return DispatchServiceHelper.invokeBizService("isc", "iscb", "IscWebApiService", "invoke",
				new Object[] { meta.getService(),params});
	}
}
