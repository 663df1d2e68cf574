/*
 * Sends ISC joint arguments to a remote service and records the outcome. For
 * ScMultiCosmicIscParamArgs, it calls SystemJointServiceHelper.executeISCMService inside a
 * required transaction scope. The call uses the std delegate's cloud, app, service and method,
 * plus the ISC service number, source name, custom map and proxy user. On return it marks the
 * result successful, with the JSON of the response and a finish time. Any other args type only
 * logs a warning and leaves the result untouched.
 */
package kd.scm.common.helper.multisystemjoint.param.engine;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicIscParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.systemjoint.SystemJointServiceHelper;

/**
 * 推送 Cosmic 服务<br/>
 *
 */
public class MultiIscCosmicPushHandler extends AbstractMultiPushHandler {

	@Override
	protected final void doExecute(MultiDataHandleResult scDataHandleResult, ScMultiParamArgs multiParamArgs) {
		if (multiParamArgs instanceof ScMultiCosmicIscParamArgs) {
			ScMultiCosmicIscParamArgs cosmicParamArgs = (ScMultiCosmicIscParamArgs) multiParamArgs;
			// The try-with-resources closes the transaction handle even when the remote call
			// throws. In that case the exception propagates and the result is never marked
			// successful.
			try (final TXHandle t = TX.required()) {
				Object object = SystemJointServiceHelper.executeISCMService("eas",
						cosmicParamArgs.getStdDelegate().getCloudId(),
						cosmicParamArgs.getStdDelegate().getAppId(),
						cosmicParamArgs.getStdDelegate().getServiceName(),
						cosmicParamArgs.getStdDelegate().getMethodName(),
						cosmicParamArgs.getIscExecuteServiceNumber(),
						cosmicParamArgs.getIscSourceFullName(),
						cosmicParamArgs.getCustomMap(),
						cosmicParamArgs.getProxyUser());
				
				// These fields are set only after executeISCMService returns without throwing, so
				// the stored message is the serialized response object.
				scDataHandleResult.setMessage(SerializationUtils.toJsonString(object));
				scDataHandleResult.setSuccess(Boolean.TRUE);
				scDataHandleResult.setFinishedTime(TimeServiceHelper.now());

			} finally {
				log.debug("MultiIscCosmicPushHandler execute done.");
			}
		} else {
			log.warn("scDataHandleArgs not instanceof CosmicParamArgs");
		}
	}
}
