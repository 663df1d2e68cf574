// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.stub.Registry;

/** Calls the object registered (kd.bos.stub.Registry) under the service name: its public method of that name. */
public class DispatchServiceHelper {
    /**
     * The call runs in-process by reflection on a locally registered object, where the platform
     * routes it to the named cloud and app; cloudId and appId appear only in the not-found
     * message.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = Registry.service(serviceName);
        if (service == null) {
            throw new KDException(new ErrorCode("service.notfound", "no service " + cloudId + "/" + appId + "/" + serviceName));
        }
        Object[] args = params == null ? new Object[0] : params;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(service, args);
                } catch (IllegalArgumentException e) {
                    continue;
                } catch (InvocationTargetException e) {
                    Throwable t = e.getTargetException();
                    throw t instanceof RuntimeException ? (RuntimeException) t : new KDException(t, new ErrorCode("service.error", String.valueOf(t)));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new KDException(new ErrorCode("service.nomethod", "no method " + serviceName + "." + methodName));
    }
}
