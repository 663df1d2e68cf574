/*
 * Adapts a configured custom parameter plugin to the multi-system joint engine, so the engine can
 * build call arguments, run idempotency checks and run callbacks through it. The constructor reads
 * the scheme entry's JSON config, creates the plugin from its class name and initializes it with
 * entity, link and option settings. assembleMultiParamArgs passes the building of arguments to the
 * plugin, going through linked reference records when the execute entity differs from the scene
 * entity. It then picks a push handler from the exact runtime class of the returned args. Before
 * that call, getMultiPushDataHandler returns null.
 */
package kd.scm.common.helper.multisystemjoint.param.engine;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.entity.ScDataMultiJointChannelInfo;
import kd.scm.common.helper.multisystemjoint.entity.ScMultiExecuteSchemeEntryInfo;
import kd.scm.common.helper.multisystemjoint.exception.MultiSystemJointError;
import kd.scm.common.helper.multisystemjoint.param.MultiCustomParam;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicIscParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCustomHttpParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiPluginParamArgs;
import kd.scm.common.helper.multisystemjoint.param.api.IMultiParamDefineService;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractLinkEntityCustomParamPlugin;

/**
 * 自定义参数引擎服务实现<br/>
 *
 */
public final class MultiCustomPluginParamService implements IMultiParamDefineService {
	private static final Log log = LogFactory.getLog(MultiCustomPluginParamService.class);
	private final String executeEntityNumber; // 执行表单
	private final ScMultiExecuteSchemeEntryInfo schemeEntryInfo; // 执行方案分录
	private final String bindEntityNumber; // 绑定表单
	/**
	 * Records added through addAllDynamicObject accumulate here across calls, and duplicates are
	 * kept.
	 */
	private final List<DynamicObject> dynamicObjects = new ArrayList<>(1024);
	// 自定义参数实现
	private final AbstractCustomParamPlugin customParamPlugin;
	/**
	 * Only assembleMultiParamArgs assigns this, and only when the args class matches one of three
	 * known classes; otherwise it keeps its earlier value, which starts as null.
	 */
	private AbstractMultiPushHandler multiPushHandler;
	private ScMultiParamArgs multiParamArgs;

	/**
	 * 自定义插件服务实现
	 * 
	 * @param executeEntityNumber 执行标识
	 * @param schemeEntryInfo     执行分录
	 */
	public MultiCustomPluginParamService(String executeEntityNumber, ScMultiExecuteSchemeEntryInfo schemeEntryInfo)
			throws MultiSystemJointError {
		this.executeEntityNumber = executeEntityNumber;
		this.schemeEntryInfo = schemeEntryInfo;
		this.bindEntityNumber = schemeEntryInfo.getSceneEntityNumber();
		AbstractCustomParamPlugin configParamPlugin;
		// Any RuntimeException raised while parsing the config, creating the plugin or
		// initializing it is rewrapped below as MultiSystemJointError. This includes a
		// ClassCastException when the named class is not an AbstractCustomParamPlugin.
		try {
			final String executeServiceConfig = schemeEntryInfo.getExecuteServiceConfig();
			ScMultiPluginParamArgs scMultipluginParamArgs = (ScMultiPluginParamArgs) SerializationUtils.fromJsonString(executeServiceConfig,
					ScMultiPluginParamArgs.class);
			String executePlugin = scMultipluginParamArgs.getExecutePlugin();
			if (executePlugin == null || executePlugin.isEmpty()) {
				throw new MultiSystemJointError(ResManager.loadKDString(
						"{0}未正确配置执行服务依赖的类标识，无法执行初始化；请通过供应商协同云》基础资料》系统集成对接》系统集成方案，正确维护执行插件。", "", "",
						new Object[] { schemeEntryInfo.getExecuteSchemeName() }));
			}
			configParamPlugin = (AbstractCustomParamPlugin) TypesContainer.createInstance(scMultipluginParamArgs.getExecutePlugin());
			// The plugin gets the execute and scene entity numbers first. The link config id
			// follows only when the two entities differ, and in that case the plugin must be an
			// AbstractLinkEntityCustomParamPlugin.
			configParamPlugin.initEntityInfoVar(executeEntityNumber, schemeEntryInfo.getSceneEntityNumber());
			// needLoadRefEntity reads executeEntityNumber and bindEntityNumber, so both must be
			// assigned before this point in the constructor.
			if (needLoadRefEntity()) {
				((AbstractLinkEntityCustomParamPlugin) configParamPlugin)
						.initEntityLinkInfoVar(scMultipluginParamArgs.getCustomConfigMap().get("linkconfigid"));
			}
			configParamPlugin.initValuePropertyAndOptionVar(scMultipluginParamArgs.getCustomConfigMap());
			if (log.isInfoEnabled()) {
				log.info("MultiCustomPluginParamService#customParamPlugin:{}", configParamPlugin);
			}
		} catch (RuntimeException runtimeException) {
			// The message is the exception class name joined to its message, for example
			// "java.lang.IllegalStateException:bad config".
			String message = runtimeException.getClass().getName() + ":" + runtimeException.getMessage();
			throw new MultiSystemJointError(message, runtimeException);
		}
		// The field is assigned outside the try block, so the final field is set exactly once, and
		// only when initialization succeeded.
		this.customParamPlugin = configParamPlugin;
	}

	@Override
	public AbstractMultiPushHandler getMultiPushDataHandler() {
		return this.multiPushHandler;
	}

	@Override
	public IMultiParamDefineService getInstance() {
		return this;
	}

	@Override
	public ScMultiExecuteSchemeEntryInfo getExecuteServiceConfig() {
		return this.schemeEntryInfo;
	}

	@Override
	public void addAllDynamicObject(List<DynamicObject> dynamicObjects) {
		if (dynamicObjects != null) {
			this.dynamicObjects.addAll(dynamicObjects);
		}
	}

	@Override
	public List<DynamicObject> getDynamicObject() {
		// Returns the internal list itself, so any change a caller makes shows up in this service.
		return dynamicObjects;
	}

	@Override
	public List<DynamicObject> queryDynamicObject(Long[] ids) {
		return this.getCustomParamPlugin().getDynamicObjects(ids);
	}

	public AbstractCustomParamPlugin getCustomParamPlugin() {
		return customParamPlugin;
	}

	@Override
	public Boolean needLoadRefEntity() {
		// The match ignores case, so "Po" and "po" count as the same entity and give false. A null
		// execute entity number also gives false.
		return executeEntityNumber != null && !bindEntityNumber.equalsIgnoreCase(executeEntityNumber);
	}

	public String getExecuteEntityNumber() {
		return executeEntityNumber;
	}

	public AbstractMultiPushHandler getMultiPushHandler() {
		return multiPushHandler;
	}

	public ScMultiParamArgs getMultiParamArgs() {
		return multiParamArgs;
	}

	@Override
	public ScMultiParamArgs assembleMultiParamArgs(List<DynamicObject> dynamicObjects) throws MultiSystemJointError {
		ScMultiParamArgs scMultiParamArgs = null;
		try {
			// When the entities differ, the plugin first maps the input records to their linked
			// reference records and builds the args from those.
			if (needLoadRefEntity()) {
				scMultiParamArgs = fireAssembleJointParam(((AbstractLinkEntityCustomParamPlugin) this.getCustomParamPlugin())
						.getCallRefDynamicObjects(dynamicObjects));
			} else {
				scMultiParamArgs = fireAssembleJointParam(dynamicObjects);
			}
		} catch (RuntimeException runtimeException) {
			String message = runtimeException.getClass().getName() + ":" + runtimeException.getMessage();
			throw new MultiSystemJointError(message, runtimeException);
		}
		try {
			// Rewraps exceptions the same way as the first try block.
			if (scMultiParamArgs != null) {
				Class<?> scMultiParamArgsClass = scMultiParamArgs.getClass();
				// The class comparison is exact, so a subclass of these args classes selects no
				// handler and leaves multiPushHandler unchanged.
				if (ScMultiCosmicIscParamArgs.class.equals(scMultiParamArgsClass)) {
					this.multiPushHandler = new MultiIscCosmicPushHandler();
				} else if (ScMultiCosmicStdParamArgs.class.equals(scMultiParamArgsClass)) {
					this.multiPushHandler = new MultiCosmicPushHandler();
				} else if (ScMultiCustomHttpParamArgs.class.equals(scMultiParamArgsClass)) {
					this.multiPushHandler = new MultiCustomHttpPushHandler();
				}
			}
		} catch (RuntimeException runtimeException) {
			String message = runtimeException.getClass().getName() + ":" + runtimeException.getMessage();
			throw new MultiSystemJointError(message, runtimeException);
		}
		// Logs the assembled args as JSON. A null result is serialized as well.
		if (log.isInfoEnabled()) {
			log.info("ScpOrderConfirmForEasPlugin#multiCosmicIscParamArgs:{}",
					SerializationUtils.toJsonString(scMultiParamArgs));
		}
		return scMultiParamArgs;
	}

	@Override
	public void callBack(MultiDataHandleResult result) {
		fireCallBack(result);
	}

	@Override
	public Boolean callIdempotentCheck(ScMultiParamArgs scMultiParamArgs) {
		return fireCallIdempotentCheck(scMultiParamArgs);
	}

	@Override
	public void initializeOperationResult(ScDataMultiJointChannelInfo scDataMultiJointChannelInfo, MultiDataHandleResult result, MultiCustomParam multiCustomParam) {
		// Passes the channel, result and custom parameter straight to the plugin, with no state
		// kept here.
		this.getCustomParamPlugin().initializeOperationResult(scDataMultiJointChannelInfo, result, multiCustomParam);
	}

	/**
	 * Each fire method below calls the matching plugin method directly and returns its result
	 * unchanged.
	 */
	public ScMultiParamArgs fireAssembleJointParam(List<DynamicObject> dynamicObjects) {
		return this.getCustomParamPlugin().assembleCallJointParam(dynamicObjects);
	}

	public Boolean fireCallIdempotentCheck(ScMultiParamArgs scMultiParamArgs) {
		return this.getCustomParamPlugin().callIdempotentCheck(scMultiParamArgs);
	}

	public void fireCallBack(MultiDataHandleResult result) {
		this.getCustomParamPlugin().callBack(result);
	}
}
