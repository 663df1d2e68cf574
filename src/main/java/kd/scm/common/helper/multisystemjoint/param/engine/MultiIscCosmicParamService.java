package kd.scm.common.helper.multisystemjoint.param.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.business.MultiJointParamServiceProxyHelper;
import kd.scm.common.helper.multisystemjoint.entity.ScDataMultiJointChannelInfo;
import kd.scm.common.helper.multisystemjoint.entity.ScMultiExecuteSchemeEntryInfo;
import kd.scm.common.helper.multisystemjoint.param.MultiCustomParam;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicIscParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.api.IMultiParamDefineService;

/**
 * cosmic参数引擎服务实现<br/>
 *
 */
public final class MultiIscCosmicParamService implements IMultiParamDefineService {
	/**
	 * Holds the scheme entry, not a string, despite the name.
	 */
	private final ScMultiExecuteSchemeEntryInfo executeServiceString;
	/**
	 * The handler is fixed for every call, since this service only produces ISC args.
	 */
	private final AbstractMultiPushHandler multiPushHandler = new MultiIscCosmicPushHandler();
	/**
	 * The channel the args are sent to; its ISC link and data source give the route.
	 */
	private ScDataMultiJointChannelInfo scDataMultiJointChannelInfo;

	/**
	 * 协议参数
	 * 
	 * @param executeServiceString 调用参数
	 */
	public MultiIscCosmicParamService(ScMultiExecuteSchemeEntryInfo executeServiceString) {
		this.executeServiceString = executeServiceString;
	}

	@Override
	public ScMultiParamArgs assembleMultiParamArgs(List<DynamicObject> dynamicObjects) {
		// The scheme's stored JSON is read as ISC args.
		ScMultiCosmicIscParamArgs scMultiCosmicIscParamArgs = SerializationUtils.fromJsonString(
				getExecuteServiceConfig().getExecuteServiceConfig(), ScMultiCosmicIscParamArgs.class);
		// 入参
		final List<Map<String, String>> paramArgsParamEntry = scMultiCosmicIscParamArgs.getParamEntry();
		// 映射
		// 1. 标识映射
		Map<String, Object> customMap = new HashMap<>(paramArgsParamEntry.size());
		for (Map<String, String> map : paramArgsParamEntry) {
			// An entry with an unknown paramtype whose value is a placeholder gets a null value.
			Object customParamValue = null;
			String paramname = map.get("paramname");
			String paramtype = map.get("paramtype");
			// A placeholder gets an empty value of its type: an empty string, list or set.
			if ("string".equals(paramtype)) {
				customParamValue = "";
			} else if ("listlong".equals(paramtype)) {
				customParamValue = new ArrayList<>(16);
			} else if ("setlong".equals(paramtype)) {
				customParamValue = new HashSet<>(16);
			}
			String paramvalue = map.get("paramvalue");
			// paramvalue must be present, or this call throws a NullPointerException. A fixed value
			// is passed as is.
			if (!(paramvalue.startsWith("${") && paramvalue.endsWith("}"))) {
				customParamValue = paramvalue;
			}
			// A duplicate paramname replaces the earlier entry.
			customMap.put(paramname, customParamValue);
		}
		// The names map is stored under the "custommap" key of the args' custom map.
		scMultiCosmicIscParamArgs.putCustomMap("custommap", customMap);
		// The ISC service and link come from the channel, as for the plugins: the scheme JSON
		// cannot set the std delegate, which has no setter.
		return MultiJointParamServiceProxyHelper.modifyIscJointParamArgs(scMultiCosmicIscParamArgs,
				this.scDataMultiJointChannelInfo, scMultiCosmicIscParamArgs.getIscSourceFullName());
	}

	@Override
	public void initializeOperationResult(ScDataMultiJointChannelInfo operationEntityInfo, MultiDataHandleResult result,
			MultiCustomParam customParam) {
		this.scDataMultiJointChannelInfo = operationEntityInfo;
	}

	@Override
	public ScMultiExecuteSchemeEntryInfo getExecuteServiceConfig() {
		return this.executeServiceString;
	}

	/**
	 * This service keeps no rows; adds are dropped, and both getters below return null.
	 */
	@Override
	public void addAllDynamicObject(List<DynamicObject> dynamicObjects) {
	}

	@Override
	public List<DynamicObject> getDynamicObject() {
		return null;
	}

	@Override
	public List<DynamicObject> queryDynamicObject(Long[] ids) {
		return null;
	}

	@Override
	public AbstractMultiPushHandler getMultiPushDataHandler() {
		return multiPushHandler;
	}

	@Override
	public IMultiParamDefineService getInstance() {
		return this;
	}
}
