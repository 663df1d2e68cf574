/*
 * Runs one outbound push of business documents through a configured data-sync channel, and writes
 * one log record for each outcome. The caller calls initialize once and then excute. initialize
 * finds the channel's configuration row, loads the handling metadata, creates the push handler
 * class named in that row, and builds the plugin proxy, the service-config proxy and the parameter
 * proxy. excute lets the subclass prepare its work, then sends each parameter entry held by the
 * parameter proxy through the push handler. After each send it records a success or fail log
 * entity and updates the shared result object. On failure it may also queue a retry task.
 */
package kd.scm.common.helper.scdatahandle.channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.helper.multisystemjoint.entity.ScDataMultiJointChannelInfo;
import kd.scm.common.helper.multisystemjoint.jointchannel.IScChannelHandleService;
import kd.scm.common.helper.scdatahandle.ScDataHandleResult;
import kd.scm.common.helper.scdatahandle.ScDataHandleTaskHelper;
import kd.scm.common.helper.scdatahandle.ScHandleContext;
import kd.scm.common.helper.scdatahandle.args.AssembleHandleArgs;
import kd.scm.common.helper.scdatahandle.args.MajorDataParamArgs;
import kd.scm.common.helper.scdatahandle.args.ScDataHandleArgs;
import kd.scm.common.helper.scdatahandle.args.ScDataHandleConfig;
import kd.scm.common.helper.scdatahandle.args.ScDataHandleException;
import kd.scm.common.helper.scdatahandle.args.ScHandleParamProxy;
import kd.scm.common.helper.scdatahandle.args.ScStoreDataHandleMessageInfo;
import kd.scm.common.helper.scdatahandle.entity.ScDataHandleLogInfo;
import kd.scm.common.helper.scdatahandle.log.IScDataHandleLog;
import kd.scm.common.helper.scdatahandle.log.ScDataHandleLog;
import kd.scm.common.helper.scdatahandle.scmeta.ScDataHandleMetaCache;
import kd.scm.common.helper.scdatahandle.storedata.AbstractPushDataHandler;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;
import kd.scm.common.util.ExceptionUtil;

/**
 * Subclasses must implement executeHandleData. They may override prepareAssembleHandleArgs and
 * afterCallBack. All other state is held in the protected and private fields below.
 */
public abstract class ScChannelHandleService implements IScChannelHandleService {

	protected static Log log = LogFactory.getLog(ScChannelHandleService.class);

	/**
	 * 协同数据处理服务元数据
	 */
	protected Map<String, Object> scHandleMeta;

	/**
	 * 协同数据处理服务插件代理
	 */
	private HandleServicePlugInProxy plugInProxy;
	/**
	 * 协同数据处理服务配置代理
	 */
	private HandleServiceConfigProxy handleServiceConfigProxy;
	/**
	 * 协同数据处理参数代理
	 */
	private ScHandleParamProxy scHandleParamProxy;
	/**
	 * 协同数据关联渠道基础信息
	 */
	protected ScDataMultiJointChannelInfo multiJointChannelInfo;
	/**
	 * 协同数据处理入参标识
	 */
	protected String handleKey;
	/**
	 * 协同数据处理配置
	 */
	protected String scDataConfigId;
	/**
	 * 协同数据处理流程上下文
	 */
	protected ScHandleContext scHandleContext;
	/**
	 * 待处理的数据实体
	 */
	protected DynamicObject[] dataEntities;
	/**
	 * 处理结果
	 */
	protected ScDataHandleResult scDataHandleResult;

	/**
	 * 协同数据处理接口
	 */
	protected AbstractPushDataHandler abstractPushDataHandler;

	/**
	 * 日志实体类
	 */
	protected IScDataHandleLog iScDataHandleLog;

	/**
	 * 错误处理策略
	 */
	protected String failStrategy = "ignore"; // 默认忽略失败数据

	/**
	 * Must run before excute, because excute calls the proxies built here without checking them
	 * for null. Any failure is rethrown as a KDException, so a half-built service is never
	 * returned quietly.
	 */
	@Override
	public void initialize(ScDataMultiJointChannelInfo scDataChannelInfo, String handleKey,
			DynamicObject[] dataEntities) {
		this.multiJointChannelInfo = scDataChannelInfo;
		this.dataEntities = dataEntities; // 整单处理
		this.handleKey = handleKey;
		// The result is created before any lookup that can fail. This fixes the start time at the
		// very beginning, and it gives handleSelfException a result to write to if the later steps
		// throw.
		this.scDataHandleResult = createHandleResult();

		iScDataHandleLog = new ScDataHandleLog();

		try {
			// Must come before the metadata lookup, because that lookup is keyed by the
			// configuration id this step sets. It also creates the push handler.
			initScDataConfigId();

			scHandleMeta = ScDataHandleMetaCache.getHandleMetaInfo(handleKey, getScDataConfigId());

			// The plugin proxy is built from the metadata's plugins map. The service-config proxy
			// starts from an empty map, and its service is then created from the scserviceconfig
			// section.
			plugInProxy = new HandleServicePlugInProxy((Map) scHandleMeta.get("plugins"));
			handleServiceConfigProxy = new HandleServiceConfigProxy(new HashMap<>());
			handleServiceConfigProxy.createScDataService((Map) scHandleMeta.get("scserviceconfig"),
					getScDataConfigId());

			// Only the value "retry" changes behaviour later, in handleException. Any other value,
			// including the default "ignore", leaves failed entries alone.
			this.failStrategy = String.valueOf(this.getScHandleMeta().getOrDefault("failstrategy", "ignore"));

			// 整单参数
			MajorDataParamArgs majorDataHandleArgs = new MajorDataParamArgs();
			// The main parameter keeps the array given here. A different array passed later to
			// excute does not replace it, so the config logs still list these bills.
			majorDataHandleArgs.setDynamicObjects(this.getDataEntities());
			majorDataHandleArgs.setDataServiceId((String) this.getScHandleMeta().get("scdatahandle"));
			majorDataHandleArgs.setEntity((String) this.getScHandleMeta().get("entitykey"));
			majorDataHandleArgs.setIscDataLinkNumber(this.getMultiJointChannelInfo().getIscLinkNumber());

			// doExcute later reads the per-entry parameter map back from this proxy, and
			// assembleScDataHandleConfig reads the main parameter back from it.
			scHandleParamProxy = new ScHandleParamProxy(majorDataHandleArgs);

			// 协同数据处理插件上下文
			plugInProxy.fireContext(getScDataConfigId(), (String) scHandleMeta.get("handleconfig"),
					(Map) scHandleMeta.get("scdataconfig"), getScHandleParamProxy());
			// 协同数据处理服务配置上下文
			handleServiceConfigProxy.fireContext(getScDataConfigId(), (String) scHandleMeta.get("handleconfig"),
					(Map) scHandleMeta.get("scdataconfig"), getScHandleParamProxy());
		} catch (ScDataHandleException scException) {
			// A ScDataHandleException is logged, saved as a fail log entity, and then wrapped in
			// the general error code.
			log.error(ExceptionUtil.getStackTrace(scException));

			// 单据处理异常
			handleSelfException(scException);

			throw new KDException(new ErrorCode("SC_DATA_ERROR_CODE_001",
					"初始化协同数据处理服务过程中发生了不可挽回的错误，请联系支持人员修复"),
					new Object[] { scException });
		} catch (Throwable throwable) {
			// Any other Throwable is only saved through the exception trace helper, with no fail
			// log entity. Its message is appended to the error text.
			SRMStoreExceptionTraceHelper.saveExceptionData(throwable);

			throw new KDException(new ErrorCode("SC_DATA_ERROR_CODE_001",
					"初始化协同数据处理服务过程中发生了不可挽回的错误，请联系支持人员修复"
							+ throwable.getMessage()),
					new Object[] { throwable });
		} finally {
			log.info("协同数据处理服务初始化结束");
		}
	}

	public Map<String, Object> getScHandleMeta() {
		return this.scHandleMeta;
	}

	public void setScHandleMeta(Map<String, Object> scHandleMeta) {
		this.scHandleMeta = scHandleMeta;
	}

	public ScDataMultiJointChannelInfo getMultiJointChannelInfo() {
		return multiJointChannelInfo;
	}

	public String getHandleKey() {
		return handleKey;
	}

	public void setHandleKey(String handleKey) {
		this.handleKey = handleKey;
	}

	public void setScHandleContext(ScHandleContext scHandleContext) {
		this.scHandleContext = scHandleContext;
	}

	public void setDataEntities(DynamicObject[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public HandleServicePlugInProxy getPlugInProxy() {
		return plugInProxy;
	}

	public ScHandleParamProxy getScHandleParamProxy() {
		return scHandleParamProxy;
	}

	public ScHandleContext getScHandleContext() {
		return scHandleContext;
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}

	public ScDataHandleResult getScDataHandleResult() {
		return scDataHandleResult;
	}

	public HandleServiceConfigProxy getHandleServiceConfigProxy() {
		return handleServiceConfigProxy;
	}

	public AbstractPushDataHandler getAbstractPushDataHandler() {
		return abstractPushDataHandler;
	}

	/**
	 * Looks up the configuration row whose channel matches this channel's id. If no row is found,
	 * both scDataConfigId and the push handler stay null.
	 */
	public void initScDataConfigId() {
		DynamicObject single = BusinessDataServiceHelper.loadSingleFromCache("pbd_scdataconfig", new QFilter[] {
				new QFilter("scdatachannel", "=", this.getMultiJointChannelInfo().getChannelId()) });
		if (single != null) {
			this.scDataConfigId = single.getString("id");
			String storeeclass = single.getString("storeeclass");
			// A null or blank class name leaves the push handler unset. doExcute calls this
			// handler for each entry, so it is needed whenever there are entries to send.
			if ((storeeclass != null) && (!storeeclass.trim().isEmpty())) {
				try {
					this.abstractPushDataHandler = (AbstractPushDataHandler) TypesContainer
							.createInstance(storeeclass);
				} catch (Exception e) {
					// If the configured class cannot be created or cast, the error is logged and
					// rethrown, so initialisation stops.
					log.error(ExceptionUtil.getStackTrace(e));
					throw e;
				}
			}
		}
	}

	public String getScDataConfigId() {
		return scDataConfigId;
	}

	/**
	 * Only the start time is set here. The finished time is set by whichever log path ends the
	 * run.
	 */
	private ScDataHandleResult createHandleResult() {
		ScDataHandleResult scDataHandleResult = new ScDataHandleResult();

		scDataHandleResult.setStartTime(TimeServiceHelper.now());

		return scDataHandleResult;
	}

	/**
	 * Creates a new log writer on each call and replaces the one made in initialize, so each log
	 * record is written by its own instance.
	 */
	private IScDataHandleLog getiScDataHandleLog() {

		this.iScDataHandleLog = new ScDataHandleLog();

		return this.iScDataHandleLog;
	}

	/**
	 * This method is final, so every subclass follows the same sequence: fire the
	 * result-initialize events, run doExcute, then return the shared result. Exceptions from
	 * doExcute are logged and turned into a fail log entity rather than rethrown.
	 */
	@Override
	public final ScDataHandleResult excute(DynamicObject[] dataEntities) throws Exception {
		// This replaces the array passed to initialize, but only for the per-run assembly args
		// built in doExcute.
		this.dataEntities = dataEntities;

		plugInProxy.fireInitializeOperationResult(getScDataHandleResult());
		getHandleServiceConfigProxy().fireInitializeOperationResult(getScDataHandleResult());

		try {
			doExcute();
		} catch (Exception e) {
			log.error(ExceptionUtil.getStackTrace(e));

			// 单据处理异常
			handleSelfException(e);
		} finally {
			log.info("协同数据处理服务处理结束");
		}

		return getScDataHandleResult();
	}

	/**
	 * 组装协同数据处理参数
	 */
	private void doExcute() {
		// The subclass hook runs first, before the parameter map is read below. Anything it adds
		// to the parameter proxy is therefore sent.
		executeHandleData();

		AssembleHandleArgs assembleHandleArgs = new AssembleHandleArgs(getDataEntities());

		prepareAssembleHandleArgs(assembleHandleArgs);

		Map<String, ScDataHandleArgs> scDataHandleArgsMap = this.scHandleParamProxy.getScDataHandleArgsLinkedHashMap();
		// 若无发送数据
		if (scDataHandleArgsMap.isEmpty()) {
			handleEmptyArgs();
		}

		// Entries are handled one at a time in the map's iteration order. Each goes through send,
		// success log, then callback, and the first failure stops the rest.
		for (Map.Entry<String, ScDataHandleArgs> entry : scDataHandleArgsMap.entrySet()) {
			try {
				ScDataHandleArgs scDataHandleArgs = entry.getValue();

				// The channel's link number is copied onto each entry before sending. The main
				// parameter got it in initialize, but the entries did not.
				scDataHandleArgs.setIscDataLinkNumber(this.getMultiJointChannelInfo().getIscLinkNumber());

				this.abstractPushDataHandler.exec(getScDataHandleResult(), scDataHandleArgs);

				// The success log is written before afterCallBack. If the callback throws, this
				// entry ends up with both a success log and a general fail log from the Throwable
				// branch.
				assembleScDataSuccessLog(entry.getValue());

				afterCallBack(getScDataHandleResult());
			} catch (ScDataHandleException e) {

				log.warn(e.getMessage(), e);

				// This logs the failing entry with its own parameters and may queue a retry. The
				// break then leaves later entries unsent and unlogged.
				handleException(entry.getValue(), e);

				break;
			} catch (KDException e) {
				// A KDException or any other Throwable gets a general fail log with no entry
				// parameters, and the method returns at once.
				getScDataHandleResult().setFinishedTime(TimeServiceHelper.now());

				log.warn(e.getMessage(), e);

				handleSelfException(e);

				return;
			} catch (Throwable throwable) {
				getScDataHandleResult().setFinishedTime(TimeServiceHelper.now());

				log.warn(throwable);

				handleSelfException(throwable);

				return;
			} finally {
				log.warn("协同数据处理服务处理结束");
			}
		}
	}

	/**
	 * 对无发送数据日志保存处理
	 */
	protected void handleEmptyArgs() {
		ScDataHandleLogInfo scDataHandleLogInfo = assembleDefaultLogInfo();

		// 将整单处理视为成功
		scDataHandleLogInfo.setLogType("successlog");
		scDataHandleLogInfo.setState("success");

		Map<String, Object> scHandleMeta = getScHandleMeta();
		String entityKey = (String) scHandleMeta.get("entitykey");

		// The entity key comes from the handling metadata. Its application id replaces the default
		// "pbd" set in assembleDefaultLogInfo.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityKey);
		scDataHandleLogInfo.setLogAppId(dataEntityType.getAppId());

		ScDataHandleConfig scDataHandleConfig = assembleScDataHandleConfig(dataEntityType);
		// Here the same JSON goes into both the config and the config tag fields.
		String configJson = SerializationUtils.toJsonString(scDataHandleConfig);
		scDataHandleLogInfo.setConfig(configJson);
		scDataHandleLogInfo.setConfigTag(configJson);
		scDataHandleLogInfo.setEntityDesc(scDataHandleConfig.getEntityDesc());
		scDataHandleLogInfo.setOperateDesc(scDataHandleConfig.getOperateDesc());

		scDataHandleLogInfo.setParams("empty ParamArgs");
		scDataHandleLogInfo.setParamsTag("empty ParamArgs");

		// The handler's result message takes priority. With a null or empty message, both result
		// fields read "success"; with the message "sent 3", both read "sent 3".
		String message = getScDataHandleResult().getMessage();
		if ((message == null) || (message.isEmpty())) {
			scDataHandleLogInfo.setResult("success");
			scDataHandleLogInfo.setResultTag("success");
		} else {
			scDataHandleLogInfo.setResult(message);
			scDataHandleLogInfo.setResultTag(message);
		}

		getiScDataHandleLog().info(scDataHandleLogInfo);
	}

	/**
	 * 组装默认日志实体信息
	 * 
	 * @return ScDataHandleLogInfo
	 */
	protected final ScDataHandleLogInfo assembleDefaultLogInfo() {
		// Builds the fields shared by every log record: a new id, the log dimension, and the trace
		// id, user name and user id taken from the current request context.
		ScDataHandleLogInfo scDataHandleLogInfo = new ScDataHandleLogInfo();
		scDataHandleLogInfo.setId(DBServiceHelper.genStringId());
		scDataHandleLogInfo.setLogDim("scdataframe");
		scDataHandleLogInfo.setTraceId(RequestContext.get().getTraceId());
		scDataHandleLogInfo.setUserName(RequestContext.get().getUserName());
		scDataHandleLogInfo.setCreator(RequestContext.get().getCurrUserId());
		scDataHandleLogInfo.setLogAppId("pbd");
		return scDataHandleLogInfo;
	}

	/**
	 * 处理自身发生的错误
	 *
	 * @param throwable throwable
	 */
	protected void handleSelfException(Throwable throwable) {
		ScDataHandleLogInfo scDataHandleLogInfo = assembleDefaultLogInfo();

		Map<String, Object> scHandleMeta = getScHandleMeta();

		// The metadata is null when initialize failed before the metadata lookup. In that case
		// fixed fallback texts are used instead of entity details.
		if (scHandleMeta != null) {
			String entityKey = (String) scHandleMeta.get("entitykey");
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityKey);
			scDataHandleLogInfo.setLogAppId(dataEntityType.getAppId());

			ScDataHandleConfig scDataHandleConfig = assembleScDataHandleConfig(dataEntityType);
			// Unlike the other log paths, the config field holds a fixed label here. The
			// serialized config goes only into the config tag.
			scDataHandleLogInfo.setConfig("scDataHandleConfig");
			scDataHandleLogInfo.setConfigTag(SerializationUtils.toJsonString(scDataHandleConfig));
			scDataHandleLogInfo.setEntityDesc(scDataHandleConfig.getEntityDesc());
			scDataHandleLogInfo.setOperateDesc(scDataHandleConfig.getOperateDesc());
		} else {
			scDataHandleLogInfo.setLogAppId("pbd");
			scDataHandleLogInfo.setConfig("scDataHandleConfig");
			scDataHandleLogInfo.setEntityDesc("不可预期的错误");
			scDataHandleLogInfo.setOperateDesc("不可预期的错误");
		}
		scDataHandleLogInfo.setParams("scDataHandleArgs");
		scDataHandleLogInfo.setLogType("faillog");
		scDataHandleLogInfo.setState("fail");
		// A null exception message is recorded as "failed", while the full stack trace always goes
		// into the result tag.
		scDataHandleLogInfo.setResult(throwable.getMessage() != null ? throwable.getMessage() : "failed");
		scDataHandleLogInfo.setResultTag(ExceptionUtil.getStackTrace(throwable));

		// 保存日志实体数据
		getiScDataHandleLog().info(scDataHandleLogInfo);

		// 设置执行结果
		getScDataHandleResult().setScDataFailId(scDataHandleLogInfo.getId());
		getScDataHandleResult().setFinishedTime(TimeServiceHelper.now());
	}

	/**
	 * 单据处理异常
	 *
	 * @param scDataHandleArgs scDataHandleArgs
	 * @param sc scDataHandleException
	 */
	protected void handleException(ScDataHandleArgs scDataHandleArgs, ScDataHandleException sc) {
		// Builds a fail log tied to one parameter entry. It records the failure id on the result
		// and, under the "retry" strategy, hands the entry to the task helper.
		ScDataHandleLogInfo scDataHandleLogInfo = assembleDefaultLogInfo();

		Map<String, Object> scHandleMeta = getScHandleMeta();

		String entityKey = (String) scHandleMeta.get("entitykey");
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityKey);
		scDataHandleLogInfo.setLogAppId(dataEntityType.getAppId());

		ScDataHandleConfig scDataHandleConfig = assembleScDataHandleConfig(dataEntityType);

		// The retry count starts at zero for this fail record.
		scDataHandleLogInfo.setRetry(Integer.parseInt("0"));

		// assembleScDataLog clears the entry's bills. The message info built below therefore
		// carries the entry without its dynamic objects.
		assembleScDataLog(scDataHandleArgs, scDataHandleLogInfo, scDataHandleConfig);

		scDataHandleLogInfo.setLogType("faillog");
		scDataHandleLogInfo.setState("fail");
		scDataHandleLogInfo.setResult(sc.getMessage());
		scDataHandleLogInfo.setResultTag(ExceptionUtil.getStackTrace(sc));

		// 保存日志实体数据
		getiScDataHandleLog().info(scDataHandleLogInfo);

		// 设置执行结果
		getScDataHandleResult().setScDataFailId(scDataHandleLogInfo.getId());
		getScDataHandleResult().setFinishedTime(TimeServiceHelper.now());

		// The message info is keyed by the fail log id, which links a queued retry back to the
		// record just saved.
		ScStoreDataHandleMessageInfo scStoreDataHandleMessageInfo = new ScStoreDataHandleMessageInfo(
				scDataHandleLogInfo.getId());
		scStoreDataHandleMessageInfo.setScDataHandleArgs(scDataHandleArgs);
		scStoreDataHandleMessageInfo.setScDataHandleConfig(scDataHandleConfig);

		// 如果为失败重试
		if ("retry".equals(this.failStrategy)) {
			ScDataHandleTaskHelper.executeTask(scStoreDataHandleMessageInfo);
		}
	}

	/**
	 * 组装成功处理数据
	 * 
	 * @param scDataHandleArgs scDataHandleArgs
	 */
	protected void assembleScDataSuccessLog(ScDataHandleArgs scDataHandleArgs) {
		// Builds a success log for one sent entry and stores its id on the result as the success
		// log id.
		ScDataHandleLogInfo scDataHandleLogInfo = assembleDefaultLogInfo();

		Map<String, Object> scHandleMeta = getScHandleMeta();

		String entityKey = (String) scHandleMeta.get("entitykey");
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityKey);
		scDataHandleLogInfo.setLogAppId(dataEntityType.getAppId());
		// The config is built before assembleScDataLog clears this entry's bills, so the current
		// entry's bills still appear in the data list.
		ScDataHandleConfig scDataHandleConfig = assembleScDataHandleConfig(dataEntityType);

		assembleScDataLog(scDataHandleArgs, scDataHandleLogInfo, scDataHandleConfig);

		scDataHandleLogInfo.setLogType("successlog");
		scDataHandleLogInfo.setState("success");

		// Uses the same rule as handleEmptyArgs: the handler's message is used if present,
		// otherwise "success".
		String message = getScDataHandleResult().getMessage();
		if ((message == null) || (message.isEmpty())) {
			scDataHandleLogInfo.setResult("success");
			scDataHandleLogInfo.setResultTag("success");
		} else {
			scDataHandleLogInfo.setResult(message);
			scDataHandleLogInfo.setResultTag(message);
		}

		//记录成功日志
		getiScDataHandleLog().info(scDataHandleLogInfo);

		// 设置执行结果
		getScDataHandleResult().setScDataLogId(scDataHandleLogInfo.getId());
		getScDataHandleResult().setFinishedTime(TimeServiceHelper.now());
	}

	/**
	 * 组装业务数据相关日志
	 * 
	 * @param scDataHandleArgs scDataHandleArgs
	 * @param scDataHandleLogInfo scDataHandleLogInfo
	 * @param scDataHandleConfig scDataHandleConfig
	 */
	protected void assembleScDataLog(ScDataHandleArgs scDataHandleArgs, ScDataHandleLogInfo scDataHandleLogInfo,
			ScDataHandleConfig scDataHandleConfig) {
		// Fills the entry-specific log fields. The config is serialized as JSON into both config
		// fields, and the entry is serialized into both params fields.
		scDataHandleLogInfo.setScDataHandle((String) getScHandleMeta().get("scdatahandle"));

		String configJson = SerializationUtils.toJsonString(scDataHandleConfig);
		scDataHandleLogInfo.setConfig(configJson);
		scDataHandleLogInfo.setConfigTag(configJson);
		scDataHandleLogInfo.setEntityDesc(scDataHandleConfig.getEntityDesc());
		scDataHandleLogInfo.setOperateDesc(scDataHandleConfig.getOperateDesc());

		// 为了日志读取便捷性，减轻数据体积，将参数中动态实体删除

		// Only the entry being logged; later entries keep their bills for their send and log.
		scDataHandleArgs.setDynamicObjects(null);

		// Serialization happens after the bills are cleared, so the params JSON holds only the
		// entry's other fields.
		String paramJson = SerializationUtils.toJsonString(scDataHandleArgs);
		scDataHandleLogInfo.setParams(paramJson);
		scDataHandleLogInfo.setParamsTag(paramJson);
	}

	/**
	 * 组装日志配置信息
	 * 
	 * @param dataEntityType dataEntityType
	 * 
	 * @return ScDataHandleConfig
	 */
	protected ScDataHandleConfig assembleScDataHandleConfig(MainEntityType dataEntityType) {
		// Describes the run for a log: the concrete channel class, the push handler class, the
		// plugin info, the entity and the operation name. It also lists every bill still attached
		// to the main parameter and to the entries.
		ScDataHandleConfig scDataHandleConfig = new ScDataHandleConfig();
		// getClass returns the runtime subclass name, not this abstract class.
		scDataHandleConfig.setChannelInfo(getClass().getName());
		scDataHandleConfig.setScHandleDataInfo(this.abstractPushDataHandler.getClass().getName());
		scDataHandleConfig.setScPluginInfo(getPlugInProxy().getPluginInfo());

		// The entity description is the localized display name followed by the internal name in
		// parentheses.
		String entityName = dataEntityType.getDisplayName().getLocaleValue() + "(" + dataEntityType.getName() + ")";
		scDataHandleConfig.setEntityDesc(entityName);
		scDataHandleConfig.setOperateDesc((String) getScHandleMeta().get("name"));

		Map<String, ScDataHandleArgs> scDataHandleArgsLinkedHashMap = getScHandleParamProxy()
				.getScDataHandleArgsLinkedHashMap();

		// The 1024 is only the starting capacity, and the list grows past it if needed.
		List<Map<String, String>> dataMaps = new ArrayList<Map<String, String>>(1024);

		ScDataHandleArgs majorDataParamArgs = getScHandleParamProxy().getMajorDataParamArgs();

		DynamicObject[] dynamicObjects = majorDataParamArgs.getDynamicObjects();
		if (dynamicObjects != null) {
			for (DynamicObject bill : dynamicObjects) {
				Map<String, String> dataMap = new HashMap<String, String>();
				dataMap.put(majorDataParamArgs.getDataServiceId(), bill.getDynamicObjectType().getName());
				dataMap.put("id", bill.getString("id"));
				dataMap.put("billno", bill.getString("billno"));
				dataMaps.add(dataMap);
			}
		}

		// Entries already logged have had their bills cleared, so they add nothing. For example,
		// with 2 main bills, entry A (1 bill, already sent) and entry B (3 bills, being logged),
		// the list holds 2 + 0 + 3 = 5 maps.
		for (Map.Entry<String, ScDataHandleArgs> entry : scDataHandleArgsLinkedHashMap.entrySet()) {
			DynamicObject[] refBills = entry.getValue().getDynamicObjects();
			if (refBills != null) {
				for (DynamicObject refBill : refBills) {
					Map<String, String> dataMap = new HashMap<String, String>();
					dataMap.put(entry.getValue().getDataServiceId(),
							refBill.getDynamicObjectType().getName());
					dataMap.put("id", refBill.getString("id"));
					dataMap.put("billno", refBill.getString("billno"));
					dataMaps.add(dataMap);
				}
			}
		}

		// The stored text is Java's List and Map toString form, such as [{id=…, billno=…}], not
		// JSON. Key order inside each map is not fixed.
		scDataHandleConfig.setDataJson(dataMaps.toString());

		return scDataHandleConfig;
	}

	/**
	 * Called at the start of every doExcute, before the parameter map is read.
	 */
	protected abstract void executeHandleData();

	/**
	 * Receives the args built from the current data entities before sending starts. By default it
	 * does nothing.
	 */
	protected void prepareAssembleHandleArgs(AssembleHandleArgs assembleHandleArgs) {
	}

	/**
	 * Called after each entry that sends and logs successfully, with the shared result. By default
	 * it does nothing.
	 */
	protected void afterCallBack(ScDataHandleResult scDataHandleResult) {
	}

}
