/*
 * Runs one data-collaboration pass across several integration parameter services. initialize
 * parses the execution scheme configs into a scheme info, builds the ordered map of define
 * services and lets each service prepare its operation result. Either execute overload then fills
 * a shared record list and each service's own list, runs the subclass hook executeHandleData, asks
 * each service for push arguments and pushes them in map order. Each push, empty argument set or
 * failure is written as a success or fail log, and one shared MultiDataHandleResult collects the
 * timestamps, log ids and messages. initialize must run before execute, because execute reads the
 * map, scheme info and result that it sets.
 */
package kd.scm.common.helper.multisystemjoint.jointchannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.business.MultiDataExecuteSchemeConfigHelper;
import kd.scm.common.helper.multisystemjoint.business.MultiJointParamServiceProxyHelper;
import kd.scm.common.helper.multisystemjoint.business.MultiJointSceneDefineHelper;
import kd.scm.common.helper.multisystemjoint.entity.MultiDataHandleConfig;
import kd.scm.common.helper.multisystemjoint.entity.ScDataMultiJointChannelInfo;
import kd.scm.common.helper.multisystemjoint.entity.ScMultiDataExecuteSchemeInfo;
import kd.scm.common.helper.multisystemjoint.entity.ScMultiExecuteSchemeEntryInfo;
import kd.scm.common.helper.multisystemjoint.exception.MultiSystemJointError;
import kd.scm.common.helper.multisystemjoint.exception.MultiSystemJointException;
import kd.scm.common.helper.multisystemjoint.param.MultiCustomParam;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.api.IMultiParamDefineService;
import kd.scm.common.helper.multisystemjoint.entity.MultiJointStoreDataHandleMessageInfo;
import kd.scm.common.helper.multisystemjoint.mq.MultiSystemJointHandleConsumer;
import kd.scm.common.helper.multisystemjoint.param.engine.AbstractMultiPushHandler;
import kd.scm.common.helper.scdatahandle.entity.ScDataHandleLogInfo;
import kd.scm.common.helper.scdatahandle.log.IScDataHandleLog;
import kd.scm.common.helper.scdatahandle.log.ScDataHandleLog;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;
import kd.scm.common.util.ExceptionUtil;

/**
 * 多系统集成服务默认调用类，依次执行各集成参数服务的协同调用
 */
@SuppressWarnings("Duplicates")
public abstract class ScMultiChannelHandleService implements IScChannelHandleService {

    /**
     * Static, so one logger serves every instance and subclass; it writes the progress and error
     * lines around each phase.
     */
    protected static Log log = LogFactory.getLog(ScMultiChannelHandleService.class);
    
    /**
     * 通道分析结果信息
     */
    protected ScDataMultiJointChannelInfo scDataMultiJointChannelInfo;
    /**
     * 协同数据对象集合
     */
    protected final List<DynamicObject> dynamicObjects = new ArrayList<>(1024);
    /**
     * 执行方案配置信息
     */
    protected ScMultiDataExecuteSchemeInfo scMultiDataExecuteSchemeInfo;
    /**
     * 回退策略 ignore：忽略  retry：重试
     */
    protected String failStrategy = "ignore";

    /**
     * Replaced by a new ScDataHandleLog on every getScDataHandleLog call, so it only holds the
     * writer used for the latest log entry.
     */
    protected IScDataHandleLog iScDataHandleLog;
    /**
     * 协同数据执行结果对象
     */
    protected MultiDataHandleResult scDataHandleResult;

    /**
     * The LinkedHashMap keeps the pool's order, and that order fixes the order of querying,
     * argument assembly and pushing. The same keys also index the scheme entries in doExecute.
     */
    protected final Map<String, IMultiParamDefineService> defineServiceMap = new LinkedHashMap<>(4);

    /**
     * Parameters handed to every service at initialize; getDataHandleConfig reads billNoField and
     * keyField from it.
     */
    protected MultiCustomParam multiCustomParam;

    /**
     * Must be called once before either execute overload; a failure here leaves the instance
     * unusable because the exception is rethrown.
     */
    @Override
    public final void initialize(ScDataMultiJointChannelInfo scDataMultiJointChannelInfo, List<DynamicObject> dataexecuteconfigs, MultiCustomParam multiCustomParam) {
    	
        this.scDataMultiJointChannelInfo = scDataMultiJointChannelInfo;
        // The result is created before the try, so its start time is set even when scheme parsing
        // fails.
        this.scDataHandleResult = this.createHandleResult();
        this.multiCustomParam = multiCustomParam;
        try {
            // The service pool is built from the parsed scheme info, so the scheme must be parsed
            // first.
            this.scMultiDataExecuteSchemeInfo = MultiDataExecuteSchemeConfigHelper.getMultiDataExecuteSchemeInfo(dataexecuteconfigs);
            this.defineServiceMap.putAll(MultiJointParamServiceProxyHelper.getJointParamServicePool(this.scMultiDataExecuteSchemeInfo));
            
            // Every service receives the same channel info and the same result object, so all of
            // them write into one shared MultiDataHandleResult.
            for (Map.Entry<String, IMultiParamDefineService> entry : this.defineServiceMap.entrySet()) {
            	IMultiParamDefineService paramDefineService = entry.getValue();
            	paramDefineService.initializeOperationResult(this.getScDataChannelInfo(), 
                        this.getScDataHandleResult(), multiCustomParam);
			}
            
        } catch (MultiSystemJointError multiSystemJointError) {
        	 // Both catch branches log, save trace data and rethrow a KDException with code
        	 // SC_DATA_ERROR_CODE_001. The error's own message is appended to the text, and the
        	 // original is kept as the cause.
        	 log.error("runtimeException,message:{},type:{}", String.valueOf(multiSystemJointError.getErrorMessage()), multiSystemJointError.getClass().getName());
            SRMStoreExceptionTraceHelper.saveExceptionData(multiSystemJointError);
            throw new KDException(new ErrorCode("SC_DATA_ERROR_CODE_001", "初始化协同数据处理服务过程中发生了不可挽回的错误，请联系支持人员修复" + multiSystemJointError.getErrorMessage()), multiSystemJointError);
        } catch (Throwable throwable) {
        	SRMStoreExceptionTraceHelper.saveExceptionData(throwable);
        	log.error("runtimeException,message:{},type:{}", String.valueOf(throwable.getMessage()), throwable.getClass().getName());
            throw new KDException(new ErrorCode("SC_DATA_ERROR_CODE_001", "初始化协同数据处理服务过程中发生了不可挽回的错误，请联系支持人员修复" + throwable.getMessage()), throwable);
        } finally {
            // Logged whether initialization succeeded or threw.
            log.info("协同数据处理服务初始化结束");
        }
    }

    /**
     * 按主键查询数据后执行业务逻辑，再执行协同
     *
     * @param pkIds 数据主键Id
     */
    @Override
    public final MultiDataHandleResult execute(Long[] pkIds) {
        // Each service loads its own records for the same ids, so the shared list gathers the
        // records of all services. It can hold one record twice when two services load overlapping
        // data, because addAll does not deduplicate.
        try {
        	for (Map.Entry<String, IMultiParamDefineService> entry :
                    this.defineServiceMap.entrySet()) {
        		
        		IMultiParamDefineService paramDefineService = entry.getValue();
        		
        		List<DynamicObject> dynamicObjects = paramDefineService.queryDynamicObject(pkIds);
        		
                this.addAllDynamicObjects(dynamicObjects);
                // The service keeps its own list, which its argument assembly and its logs use;
                // the catch below logs against the shared list instead.
                paramDefineService.addAllDynamicObject(dynamicObjects);
			}
            
            this.doExecute();
        } catch (MultiSystemJointError multiSystemJointError) {
            // Only MultiSystemJointError becomes a fail log here; any other throwable from
            // doExecute leaves this method once the finally block has run.
            this.handleException(multiSystemJointError, this.getDynamicObjects());
        } finally {
            // Runs on success and on failure alike, so the scheme counters are bumped once per
            // execute call.
            this.callExecuteSceneCount();
            log.info("协同数据处理服务处理结束");
        }
        // Returned after the finally block; when handleException ran, the result carries the fail
        // log id and the exception message.
        return this.getScDataHandleResult();
    }

    /**
     * 使用传入的数据对象执行业务逻辑，再执行协同
     *
     * @param dynamicObjects 数据对象集合
     */
    @Override
    public final MultiDataHandleResult execute(List<DynamicObject> dynamicObjects) {
        try {
            // Unlike the id-based overload, every service receives the whole caller list, so the
            // shared list and each service list hold the same records. A null list adds nothing to
            // the shared list but is still passed to each service.
            this.addAllDynamicObjects(dynamicObjects);
            
            for (Map.Entry<String, IMultiParamDefineService> entry :
                this.defineServiceMap.entrySet()) {   	
        		
        		IMultiParamDefineService paramDefineService = entry.getValue();
        		
        		paramDefineService.addAllDynamicObject(dynamicObjects);
			}
          
            this.doExecute();
        } catch (MultiSystemJointError multiSystemJointError) {
            this.handleException(multiSystemJointError, this.getDynamicObjects());
        } finally {
            this.callExecuteSceneCount();
            log.info("协同数据处理服务处理结束");
        }
        return this.getScDataHandleResult();
    }

    /**
     * Runs the subclass hook first, so it always completes before any service assembles arguments,
     * then performs at most one push per service in map order.
     */
    private void doExecute() throws MultiSystemJointException {
        this.executeHandleData();

        Map<String, ScMultiParamArgs> multiParamArgsMap = new LinkedHashMap<>(15);
        for (Map.Entry<String, IMultiParamDefineService> entry :
                this.defineServiceMap.entrySet()) {
        	
        	IMultiParamDefineService paramDefineService = entry.getValue();
        	
        	// Assembly runs outside the per-service try below, so an exception here skips every
        	// push and leaves doExecute.
        	multiParamArgsMap.put(entry.getKey(),
                    paramDefineService.assembleMultiParamArgs(paramDefineService.getDynamicObject()));
		}

        // A null args value is still put under its key, so this map is empty only when the service
        // map is empty. In that case one success log with empty args is written per scheme entry,
        // against the shared records.
        if (multiParamArgsMap.isEmpty()) {
            for (Map.Entry<String, ScMultiExecuteSchemeEntryInfo> entry : this.getScMultiDataExecuteSchemeInfo().getExecuteSchemeEntryInfoMap().entrySet()) {
                this.handleEmptyArgs(entry.getValue(), this.getDynamicObjects());
            }
        }

        for (Map.Entry<String, ScMultiParamArgs> entry : multiParamArgsMap.entrySet()) {
            ScMultiParamArgs scMultiParamArgs = entry.getValue();
            String entryKey = entry.getKey();
            // The args map uses the service map's keys, so this lookup returns the service that
            // built these args.
            IMultiParamDefineService defineService = this.defineServiceMap.get(entryKey);
            ScMultiExecuteSchemeEntryInfo schemeEntryInfo = this.getScMultiDataExecuteSchemeInfo().getExecuteSchemeEntryInfo(entryKey);
            try {
                if (scMultiParamArgs != null) {
                    // 发送协同请求
                    defineService.getMultiPushDataHandler().executePush(this.getScDataHandleResult(), scMultiParamArgs);
                    // Success is logged only after executePush returns, and by the time callBack
                    // runs, the result already holds this success log id.
                    this.assembleScDataSuccessLog(schemeEntryInfo, defineService, scMultiParamArgs);
                    defineService.callBack(this.getScDataHandleResult());
                } else {
                    // Null arguments mean there is nothing to push for this service; it is logged
                    // as a success with the service's own records.
                    this.handleEmptyArgs(schemeEntryInfo, defineService.getDynamicObject());
                }
            } catch (MultiSystemJointException multiSystemJointException) {
                // A push-level failure is logged and may be queued for retry. break then skips
                // every later service, so their pushes are not attempted.
                this.handleSelfException(schemeEntryInfo, defineService, entry.getValue(), multiSystemJointException);
                break;
            } catch (Throwable throwable) {
            	// Any other failure stamps the finish time, writes a generic fail log with this
            	// service's records and returns, which also skips the remaining services.
            	this.getScDataHandleResult().setFinishedTime(TimeServiceHelper.now());
                this.handleException(throwable, defineService.getDynamicObject());
                return;
            } finally {
                log.warn("多系统集成服务请求处理结束");
            }
        }
    }

    /**
     * 子对象方案实现，实现各自业务逻辑
     */
    protected abstract void executeHandleData();

    /**
     * 创建返回数据对象
     *
     * @return MultiDataHandleResult
     */
    protected final MultiDataHandleResult createHandleResult() {
        MultiDataHandleResult scDataHandleResult = new MultiDataHandleResult();
        // Only the start is stamped here; the success and failure paths set the finished time
        // later.
        scDataHandleResult.setStartTime(TimeServiceHelper.now());
        return scDataHandleResult;
    }

    /**
     * 获取日志记录对象
     *
     * @return IScDataHandleLog
     */
    protected final IScDataHandleLog getScDataHandleLog() {
        // Builds a new writer on every call and overwrites the field; callers use the returned
        // instance straight away.
        this.iScDataHandleLog = new ScDataHandleLog();
        return this.iScDataHandleLog;
    }

    /**
     * 获取协同通道分析结果信息
     *
     * @return ScDataMultiJointChannelInfo
     */
    protected final ScDataMultiJointChannelInfo getScDataChannelInfo() {
        return this.scDataMultiJointChannelInfo;
    }

    /**
     * 获取协同执行方案配置分析结果对象
     *
     * @return ScMultiDataExecuteSchemeInfo
     */
    protected final ScMultiDataExecuteSchemeInfo getScMultiDataExecuteSchemeInfo() {
        return this.scMultiDataExecuteSchemeInfo;
    }

    /**
     * 获取协同数据处理结果
     *
     * @return MultiDataHandleResult
     */
    protected MultiDataHandleResult getScDataHandleResult() {
        return this.scDataHandleResult;
    }

    protected final MultiCustomParam getMultiCustomParam() {
        return this.multiCustomParam;
    }

    protected final void addAllDynamicObjects(List<DynamicObject> dynamicObjects) {
        // Null input is skipped, so a service that returns no list adds nothing.
        if (dynamicObjects != null) {
            this.dynamicObjects.addAll(dynamicObjects);
        }
    }

    protected final List<DynamicObject> getDynamicObjects() {
        // Returns the live list, not a copy, so anything a caller adds shows up in later logs that
        // use it.
        return this.dynamicObjects;
    }

    protected final String getFailStrategy() {
        // Holds ignore unless reassigned; handleSelfException decides on retry from the scheme
        // entry's own strategy, not from this field.
        return this.failStrategy;
    }

    protected final Map<String, IMultiParamDefineService> getDefineServiceMap() {
        // Returns the live map, so changes made through it alter which services doExecute runs.
        return this.defineServiceMap;
    }

    /**
     * Writes a fail log for failures outside a single push. The exception message doubles as the
     * operation description, with failed used when the message is null.
     */
    protected void handleException(Throwable throwable, List<DynamicObject> dynamicObjects) {
        try {
            ScDataHandleLogInfo scDataHandleLogInfo = this.assembleDefaultLogInfo();
            ScMultiDataExecuteSchemeInfo executeSchemeInfo = this.getScMultiDataExecuteSchemeInfo();
            String message = throwable.getMessage();
            String exceptionMessage = message != null ? message : "failed";
            String entityNumber = executeSchemeInfo.getEntityNumber();
            MultiDataHandleConfig multiDataHandleConfig = this.getDataHandleConfig(entityNumber, executeSchemeInfo.getOperateKey(), exceptionMessage, dynamicObjects);
            scDataHandleLogInfo.setLogAppId(multiDataHandleConfig.getBizAppId());
            scDataHandleLogInfo.setEntityDesc(multiDataHandleConfig.getEntityDesc());
            scDataHandleLogInfo.setOperateDesc(multiDataHandleConfig.getOperateDesc());
            String configJson = SerializationUtils.toJsonString(multiDataHandleConfig);
            scDataHandleLogInfo.setConfig(configJson);
            scDataHandleLogInfo.setConfigTag(configJson);
            // No argument object exists on this path, so a fixed marker string is stored as the
            // params.
            scDataHandleLogInfo.setParams("scDataHandleArgs");
            scDataHandleLogInfo.setParamsTag("scDataHandleArgs");
            scDataHandleLogInfo.setLogType("faillog");
            scDataHandleLogInfo.setState("fail");
            scDataHandleLogInfo.setResult(exceptionMessage);
            scDataHandleLogInfo.setResultTag(ExceptionUtil.getStackTrace(throwable));
            // String.valueOf stores the text null for a null message here, whereas the log result
            // above uses failed.
            this.getScDataHandleResult().setExceptionMessage(String.valueOf(throwable.getMessage()));
            this.getScDataHandleResult().setScDataFailId(scDataHandleLogInfo.getId());
            this.getScDataHandleResult().setFinishedTime(TimeServiceHelper.now());
            this.getScDataHandleLog().info(scDataHandleLogInfo);
        } finally {
            // Trace data is saved even when building or writing the log throws. Runtime exceptions
            // go to the warn store and all others to the exception store.
            if (throwable instanceof RuntimeException) {
                SRMStoreExceptionTraceHelper.saveWarnData((RuntimeException) throwable);
            } else {
                SRMStoreExceptionTraceHelper.saveExceptionData(throwable);
            }
            log.warn("协同数据处理服务程序异常情况记录结束");
        }
    }

    /**
     * 记录协同请求异常的失败日志，失败策略为重试时提交重试任务
     */
    protected final void handleSelfException(ScMultiExecuteSchemeEntryInfo schemeEntryInfo, IMultiParamDefineService defineService, ScMultiParamArgs scMultiParamArgs, MultiSystemJointException multiSystemJointException) {
        try {
            ScDataHandleLogInfo scDataHandleLogInfo = this.assembleDefaultLogInfo();

            // The finish time is stamped before the log is built and again after it is written, so
            // the result ends with the later time.
            this.getScDataHandleResult().setFinishedTime(TimeServiceHelper.now());

            String entityNumber = this.getScMultiDataExecuteSchemeInfo().getEntityNumber();
            // The failing entry's scene entity number serves as the operation description in the
            // logged config.
            MultiDataHandleConfig multiDataHandleConfig = this.getDataHandleConfig(entityNumber, this.getScMultiDataExecuteSchemeInfo().getOperateKey(), schemeEntryInfo.getSceneEntityNumber(), defineService.getDynamicObject());
            scDataHandleLogInfo.setEntityDesc(multiDataHandleConfig.getEntityDesc());
            scDataHandleLogInfo.setOperateDesc(multiDataHandleConfig.getOperateDesc());
            scDataHandleLogInfo.setLogAppId(multiDataHandleConfig.getBizAppId());
            String configJson = SerializationUtils.toJsonString(multiDataHandleConfig);
            scDataHandleLogInfo.setConfig(configJson);
            scDataHandleLogInfo.setConfigTag(configJson);
            String paramArgsString = SerializationUtils.toJsonString(scMultiParamArgs);
            scDataHandleLogInfo.setParams(paramArgsString);
            scDataHandleLogInfo.setParamsTag(paramArgsString);
            // Every fail log starts with a retry count of zero.
            scDataHandleLogInfo.setRetry(Integer.parseInt("0"));
            scDataHandleLogInfo.setLogType("faillog");
            scDataHandleLogInfo.setState("fail");
            scDataHandleLogInfo.setDefinescene(schemeEntryInfo.getExecuteSceneId());
            scDataHandleLogInfo.setResult(multiSystemJointException.getExceptionMessage());
            scDataHandleLogInfo.setResultTag(ExceptionUtil.getStackTrace(multiSystemJointException));

            // The id was assigned in assembleDefaultLogInfo, so the result receives the same id
            // the log was stored under.
            this.getScDataHandleLog().info(scDataHandleLogInfo);
            this.getScDataHandleResult().setScDataFailId(scDataHandleLogInfo.getId());
            this.getScDataHandleResult().setExceptionMessage(String.valueOf(multiSystemJointException.getMessage()));
            this.getScDataHandleResult().setFinishedTime(TimeServiceHelper.now());

            // The retry message carries what MultiSystemJointHandleConsumer needs to push again: the
            // args and the config naming the push handler.
            MultiJointStoreDataHandleMessageInfo storeDataHandleMessageInfo =
                    new MultiJointStoreDataHandleMessageInfo(scDataHandleLogInfo.getId());
            // Records the class of this service's push handler in the config that the message
            // carries.
            multiDataHandleConfig.setMultiPushHandlerClass((Class<AbstractMultiPushHandler>) defineService.getMultiPushDataHandler().getClass());
            storeDataHandleMessageInfo.setMultiParamArgs(scMultiParamArgs);
            storeDataHandleMessageInfo.setMultiDataHandleConfig(multiDataHandleConfig);

            // Only the scheme entry's strategy is checked; any other value, including null, leaves
            // just the fail log.
            if ("retry".equals(schemeEntryInfo.getFailStrategy())) {
                // Publishes to the scm region queue named by MultiSystemJointHandleConsumer.QUEUE,
                // and the publisher is closed even if publish throws.
                MessagePublisher publisher = MQFactory.get().createSimplePublisher("scm", MultiSystemJointHandleConsumer.QUEUE);
                try {
                    publisher.publish(storeDataHandleMessageInfo);
                } finally {
                    publisher.close();
                }
            }
        } finally {
            // Trace data is saved even when logging or publishing fails.
            SRMStoreExceptionTraceHelper.saveWarnData(multiSystemJointException);
            log.warn("协同数据处理服务程序异常情况记录结束");
        }
    }

    /**
     * 空的请求对象不调用协同处理，仅记录成功日志
     */
    protected final void handleEmptyArgs(ScMultiExecuteSchemeEntryInfo schemeEntryInfo, List<DynamicObject> dynamicObjects) {
        // Unlike assembleScDataSuccessLog, this sets neither a log id nor a finish time on the
        // result.
        try {
            ScDataHandleLogInfo scDataHandleLogInfo = this.assembleDefaultLogInfo();
            ScMultiDataExecuteSchemeInfo executeSchemeInfo = this.getScMultiDataExecuteSchemeInfo();
            String entityNumber = executeSchemeInfo.getEntityNumber();
            // The execution scheme name serves as the operation description.
            MultiDataHandleConfig multiDataHandleConfig = this.getDataHandleConfig(entityNumber, executeSchemeInfo.getOperateKey(), schemeEntryInfo.getExecuteSchemeName(), dynamicObjects);
            scDataHandleLogInfo.setEntityDesc(multiDataHandleConfig.getEntityDesc());
            scDataHandleLogInfo.setOperateDesc(multiDataHandleConfig.getOperateDesc());
            scDataHandleLogInfo.setLogAppId(multiDataHandleConfig.getBizAppId());
            String configJson = SerializationUtils.toJsonString(multiDataHandleConfig);
            scDataHandleLogInfo.setConfig(configJson);
            scDataHandleLogInfo.setConfigTag(configJson);
            scDataHandleLogInfo.setLogType("successlog");
            scDataHandleLogInfo.setState("success");
            scDataHandleLogInfo.setParams("empty ParamArgs");
            scDataHandleLogInfo.setParamsTag("empty ParamArgs");
            // A non-empty message already on the shared result replaces the default success text;
            // an empty string counts as absent.
            String message = this.getScDataHandleResult().getMessage();
            if (message != null && !message.isEmpty()) {
                scDataHandleLogInfo.setResult(message);
                scDataHandleLogInfo.setResultTag(message);
            } else {
                scDataHandleLogInfo.setResult("success");
                scDataHandleLogInfo.setResultTag("success");
            }
            this.getScDataHandleLog().info(scDataHandleLogInfo);
        } finally {
            log.debug("多系统集成服务请求记录结束");
        }
    }

    /**
     * Logs a completed push with its arguments serialized as params, then sets this log id and the
     * finish time on the result. With several services, each success overwrites the log id, so the
     * result keeps the id of the last success.
     */
    protected void assembleScDataSuccessLog(ScMultiExecuteSchemeEntryInfo schemeEntryInfo, IMultiParamDefineService defineService, ScMultiParamArgs scMultiParamArgs) {
        try {
            ScDataHandleLogInfo scDataHandleLogInfo = this.assembleDefaultLogInfo();
            ScMultiDataExecuteSchemeInfo executeSchemeInfo = this.getScMultiDataExecuteSchemeInfo();
            String entityNumber = executeSchemeInfo.getEntityNumber();
            String paramJson = SerializationUtils.toJsonString(scMultiParamArgs);
            MultiDataHandleConfig multiDataHandleConfig = this.getDataHandleConfig(entityNumber, executeSchemeInfo.getOperateKey(), schemeEntryInfo.getExecuteSchemeName(), defineService.getDynamicObject());
            scDataHandleLogInfo.setEntityDesc(multiDataHandleConfig.getEntityDesc());
            scDataHandleLogInfo.setOperateDesc(multiDataHandleConfig.getOperateDesc());
            scDataHandleLogInfo.setLogAppId(multiDataHandleConfig.getBizAppId());
            String configJson = SerializationUtils.toJsonString(multiDataHandleConfig);
            scDataHandleLogInfo.setConfig(configJson);
            scDataHandleLogInfo.setConfigTag(configJson);
            scDataHandleLogInfo.setParams(paramJson);
            scDataHandleLogInfo.setParamsTag(paramJson);
            scDataHandleLogInfo.setLogType("successlog");
            scDataHandleLogInfo.setState("success");
            String message = this.getScDataHandleResult().getMessage();
            if (message != null && !message.isEmpty()) {
                scDataHandleLogInfo.setResult(message);
                scDataHandleLogInfo.setResultTag(message);
            } else {
                scDataHandleLogInfo.setResult("success");
                scDataHandleLogInfo.setResultTag("success");
            }
            this.getScDataHandleLog().info(scDataHandleLogInfo);
            this.getScDataHandleResult().setScDataLogId(scDataHandleLogInfo.getId());
            this.getScDataHandleResult().setFinishedTime(TimeServiceHelper.now());
        } finally {
            log.debug("多系统集成服务请求执行成功记录结束");
        }
    }

    /**
     * 获取默认的协同日志对象
     *
     * @return ScDataHandleLogInfo
     */
    protected final ScDataHandleLogInfo assembleDefaultLogInfo() {
        // Base for every log entry: a fresh string id, the fixed dimension scdataframe, and the
        // trace id, user name and user id from the current request context. pbd is only a default;
        // each of the four log builders in this class overwrites it with the entity's app id.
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
     * Builds the config stored with each log: entity and operation descriptions, app id, channel
     * id and a JSON collection of id and bill-number pairs. The entity name is the display name
     * followed by the number in brackets, for example Order(demo_order).
     */
    protected final MultiDataHandleConfig getDataHandleConfig(String entityNumber, String operateKey, String operateDesc, List<DynamicObject> dynamicObjects) {
        DynamicObjectType dynamicObjectType;
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String entityName = dataEntityType.getDisplayName().getLocaleValue() + "(" + dataEntityType.getName() + ")";
        Map<String, Object> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(entityNumber, operateKey);
        String operateName = null;
        // Only entity operations get a name; for any other operation type, operateName stays null.
        String opTypeId = (String) dataEntityOperate.get("type");
        if (OperationTypeCache.isEntityOperation(opTypeId)) {
            String opKey = (String) dataEntityOperate.get("key");
            operateName = opKey;
            Map<String, String> mapLocaleString = (Map<String, String>) dataEntityOperate.get("name");
            if (mapLocaleString != null) {
                // When a name map exists, the text is the name followed by the key in brackets,
                // for example Save(save); without one, it is the bare key.
                operateName = LocaleString.fromMap(mapLocaleString).toString() + "(" + opKey + ")";
            }
        }

        MultiDataHandleConfig dataHandleConfig = new MultiDataHandleConfig();
        dataHandleConfig.setEntityDesc(entityName + operateName);
        dataHandleConfig.setOperateDesc(operateDesc);
        dataHandleConfig.setBizAppId(dataEntityType.getAppId());
        // Reads the channel info that initialize set.
        dataHandleConfig.setJointChannelId(this.getScDataChannelInfo().getChannelId());

        // Uses a set, so records with identical id and number pairs are recorded once. With no
        // records, or a service that keeps none (null), an empty collection is serialized.
        Collection<Map<String, String>> dataMaps = new HashSet<>(1024);

        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            // The id and number keys are picked from the first record's type, then read from every
            // record.
            dynamicObjectType = dynamicObjects.get(0).getDynamicObjectType();
            DataEntityPropertyCollection dataEntityProperties = dynamicObjectType.getProperties();
            //单据编号的key
            String billNoKey = this.getMultiCustomParam().get("billNoField");
            //单据ID的key
            String billIdKey = this.getMultiCustomParam().getOrDefault("keyField", "id");
            // keyField defaults to id, so this scan only matters when keyField yields a null or
            // blank value. It then takes the first property whose name starts with id or billid,
            // because the check at the top breaks on the next pass.
            for (IDataEntityProperty dataEntityProperty : dataEntityProperties) {
                String propertyName = dataEntityProperty.getName();
                if (billIdKey != null && !billIdKey.trim().isEmpty()) {
                    break;
                }
                if (propertyName.startsWith("id")) {
                    billIdKey = propertyName;
                    continue;
                }
                if (propertyName.startsWith("billid")) {
                    billIdKey = propertyName;
                }
            }

            // Runs only when billNoField is absent or blank. It takes the last property whose name
            // starts with "billno"; rows without one are recorded by id only.
            for (IDataEntityProperty dataEntityProperty : dataEntityProperties) {
                if (billNoKey != null && !billNoKey.trim().isEmpty()) {
                    break;
                }
                String propertyName = dataEntityProperty.getName();
                // After a match is assigned, the check above breaks on the next property, so the
                // first name starting with billno is used.
                if (propertyName.startsWith("billno")) {
                    billNoKey = propertyName;
                }
            }

            // Example: records {id 1, billno A}, {id 1, billno A} and {id 2, billno B} give two
            // maps, because the set compares maps by content.
            for (DynamicObject bill : dynamicObjects) {
                Map<String, String> dataMap = new HashMap<>();
                String billId = bill.getString(billIdKey);
                dataMap.put(billIdKey, billId);
                if (billNoKey != null) {
                    dataMap.put(billNoKey, bill.getString(billNoKey));
                }
                dataMaps.add(dataMap);
            }
        }

        // A HashSet does not keep insertion order, so the JSON lists the records in no fixed
        // order.
        dataHandleConfig.setDataJson(SerializationUtils.toJsonString(dataMaps));

        return dataHandleConfig;
    }

    protected final void release() {
        // Drops the scheme info that callExecuteSceneCount and the log builders read, so it
        // belongs after they are done.
        this.scMultiDataExecuteSchemeInfo = null;
    }

    /**
     * 记录本次涉及的执行方案的执行次数
     */
    protected final void callExecuteSceneCount() {
        // Using a set means entries that share one execution scheme id are counted once per call;
        // for example, three entries over two schemes pass two ids.
        Set<String> executeSchemeIds = new HashSet<>(56);
        for (Map.Entry<String, ScMultiExecuteSchemeEntryInfo> entry : this.getScMultiDataExecuteSchemeInfo()
                .getExecuteSchemeEntryInfoMap().entrySet()) {
            executeSchemeIds.add(entry.getValue().getExecuteSchemeId());
        }
        MultiJointSceneDefineHelper.callExecuteSceneCount(executeSchemeIds);
    }
}
