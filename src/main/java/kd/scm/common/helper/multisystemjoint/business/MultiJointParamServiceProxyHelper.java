/*
 * Prepares the parameter services and ISC call arguments for a data execute scheme.
 * getJointParamServicePool creates, for each scheme entry, an instance of the parameter service
 * class registered for that entry's execute service number, found through
 * MultiJointParamServiceHelper. The instances are keyed by entry key in the scheme's order.
 * modifyIscJointParamArgs points the ISC arguments at a metadata schema found in the channel's
 * data source group, or at the data copy service through the channel's link number when none is
 * found.
 */
package kd.scm.common.helper.multisystemjoint.business;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.multisystemjoint.entity.ScDataMultiJointChannelInfo;
import kd.scm.common.helper.multisystemjoint.entity.ScMultiDataExecuteSchemeInfo;
import kd.scm.common.helper.multisystemjoint.entity.ScMultiExecuteSchemeEntryInfo;
import kd.scm.common.helper.multisystemjoint.exception.MultiSystemJointError;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicIscParamArgs;
import kd.scm.common.helper.multisystemjoint.param.api.IMultiParamDefineService;

public final class MultiJointParamServiceProxyHelper {

    private static final Log log = LogFactory.getLog(MultiJointParamServiceProxyHelper.class);

    /**
     * The LinkedHashMap keeps the iteration order of the scheme's entry map. An entry whose class
     * offers neither a public (String, entry) constructor nor a public one-argument entry
     * constructor is left out of the result, and no error is raised.
     */
    public static Map<String, IMultiParamDefineService> getJointParamServicePool(
            ScMultiDataExecuteSchemeInfo scMultiDataExecuteSchemeInfo) throws MultiSystemJointError {

        Map<String, IMultiParamDefineService> defineServiceMap = new LinkedHashMap<>(4);

        Map<String, ScMultiExecuteSchemeEntryInfo> schemeEntryInfoMap = scMultiDataExecuteSchemeInfo.getExecuteSchemeEntryInfoMap();

        for (Map.Entry<String, ScMultiExecuteSchemeEntryInfo> entry : schemeEntryInfoMap.entrySet()) {
            final String entryKey = entry.getKey();
            final ScMultiExecuteSchemeEntryInfo schemeEntryInfo = entry.getValue();
            final String executeServiceNumber = schemeEntryInfo.getExecuteServiceNumber();
            Class<IMultiParamDefineService> paramDefineService = MultiJointParamServiceHelper.getParamDefineService(executeServiceNumber);
            Constructor<IMultiParamDefineService> serviceConstructor = null;
            try {
                // The two-argument form, entity number plus entry, is tried first. When it is
                // absent, getConstructor throws NoSuchMethodException, which is only logged so the
                // search can go on to one-argument constructors.
                serviceConstructor = paramDefineService.getConstructor(String.class, ScMultiExecuteSchemeEntryInfo.class);
            } catch (RuntimeException | NoSuchMethodException exception) {
                log.warn(String.valueOf(exception));
            }
            // Services built from the scheme entry alone (MultiCosmicParamService,
            // MultiIscCosmicParamService) take the last public constructor whose only parameter is
            // the entry.
            if (serviceConstructor == null) {
                Constructor<?>[] serviceConstructors = paramDefineService.getConstructors();
                for (Constructor<?> constructor : serviceConstructors) {
                    int parameterCount = constructor.getParameterCount();
                    if (parameterCount == 1) {
                        Class<?> parameterType = constructor.getParameterTypes()[0];
                        if (parameterType.equals(ScMultiExecuteSchemeEntryInfo.class)) {
                            serviceConstructor = (Constructor<IMultiParamDefineService>) constructor;
                        }
                    }
                }
            }
            try {
                if (serviceConstructor != null) {
                    // The parameter count chooses the arguments. The two-argument form also
                    // receives the scheme's entity number, and the one-argument form receives only
                    // the entry.
                    IMultiParamDefineService multiParamDefineService = serviceConstructor.getParameterCount() == 2
                            ? serviceConstructor.newInstance(scMultiDataExecuteSchemeInfo.getEntityNumber(), schemeEntryInfo)
                            : serviceConstructor.newInstance(schemeEntryInfo);
                    defineServiceMap.put(entryKey, multiParamDefineService);
                }
            } catch (InvocationTargetException | InstantiationException | IllegalAccessException exception) {
                String message = null;
                Throwable throwable = null;
                // An InvocationTargetException wraps whatever the constructor body threw, so it is
                // unwrapped first. A MultiSystemJointError keeps its own error message, and any
                // other cause is reported as "class name:message" with that cause attached.
                // Instantiation and access failures are reported the same way, using the exception
                // itself. A failure on one entry ends the whole method, and services already built
                // are not returned.
                if (exception instanceof InvocationTargetException) {
                    Throwable targetException = ((InvocationTargetException) exception).getTargetException();
                    if (targetException instanceof MultiSystemJointError) {
                        message = ((MultiSystemJointError) targetException).getErrorMessage();
                    } else {
                        message = targetException.getClass().getName() + ":" + targetException.getMessage();
                    }
                    throwable = targetException;
                } else {
                    message = exception.getClass().getName() + ":" + exception.getMessage();
                    throwable = exception;
                }
                throw new MultiSystemJointError(message, throwable);
            }
        }

        return defineServiceMap;
    }

    /**
     * Changes the given args object in place and returns that same object. The schema must match
     * facadeService on full_name and the channel's ISC data source number on its group number.
     */
    public static ScMultiCosmicIscParamArgs modifyIscJointParamArgs(
            ScMultiCosmicIscParamArgs multiCosmicIscParamArgs,
            ScDataMultiJointChannelInfo scDataMultiJointChannelInfo, String facadeService) {

        DynamicObject metaDataCache =
                BusinessDataServiceHelper.loadSingleFromCache(MultiIscSourceTypeServiceHelper.ISC_METADATA_SCHEMA,
                        new QFilter[]{new QFilter("full_name", QCP.equals, facadeService)
                                .and(new QFilter("group.number", QCP.equals, scDataMultiJointChannelInfo.getIscDataSourceNumber()))});
        // On a match, the call goes to IscMetaSchemaService.callService, the source number and
        // full name come from the schema record, and the execute service number is the data source
        // number. Otherwise the call goes to ISCDataCopyService, the full name is facadeService,
        // the execute number is the link number, and the source number is left unchanged.
        if (metaDataCache != null) {
            String fullName = metaDataCache.getString("full_name");

            multiCosmicIscParamArgs.getStdDelegate().setServiceName("IscMetaSchemaService");
            multiCosmicIscParamArgs.getStdDelegate().setMethodName("callService");

            multiCosmicIscParamArgs.setIscSourceNumber(metaDataCache.getString("number"));
            multiCosmicIscParamArgs.setIscSourceFullName(fullName);
            multiCosmicIscParamArgs.setIscExecuteServiceNumber(scDataMultiJointChannelInfo.getIscDataSourceNumber());
        } else {
            multiCosmicIscParamArgs.getStdDelegate().setServiceName("ISCDataCopyService");
            multiCosmicIscParamArgs.getStdDelegate().setMethodName("callService");
            multiCosmicIscParamArgs.setIscSourceFullName(facadeService);
            multiCosmicIscParamArgs.setIscExecuteServiceNumber(scDataMultiJointChannelInfo.getIscLinkNumber());
        }
        // The guard keeps the args from being serialized to JSON when info logging is off.
        if (log.isInfoEnabled()) {
            log.info("MultiJointParamServiceProxyHelper#modifyIscJointParamArgs#multiCosmicIscParamArgs:{}", SerializationUtils.toJsonString(multiCosmicIscParamArgs));
        }
        return multiCosmicIscParamArgs;
    }
}
