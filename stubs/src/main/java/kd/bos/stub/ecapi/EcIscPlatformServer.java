// Replacement for an e-commerce platform's API reached through the integration service (isc/iscb
// "IscMetaSchemaService" callService/callServiceX and "IscWebApiService" invoke, by ISC data source), not the real
// platform: it keeps the records it is given per API service and answers a call with the records matching its params.
package kd.bos.stub.ecapi;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.bos.stub.Registry;

/**
 * One platform behind one ISC data source. {@link #register(String)} puts it in front of what was registered
 * before under the integration service's names: calls for another data source go on to that. A call answers
 * {"success": true, "result": [records of that service whose fields equal the params' values]} (a list param
 * matches any of its values; params the records lack are not compared). Every call is kept in {@link #calls()}.
 */
public class EcIscPlatformServer {
    private final String dataSource;
    private final Map<String, List<Map<String, Object>>> records = new ConcurrentHashMap<>();
    private final List<String> calls = new ArrayList<>();

    private EcIscPlatformServer(String dataSource) {
        this.dataSource = dataSource;
    }

    public static EcIscPlatformServer register(String dataSource) {
        EcIscPlatformServer platform = new EcIscPlatformServer(dataSource);
        Registry.registerService("IscMetaSchemaService", platform.new Isc(Registry.service("IscMetaSchemaService")));
        Registry.registerService("IscWebApiService", platform.new WebApi(Registry.service("IscWebApiService")));
        return platform;
    }

    /** A record the platform holds for an API service (what its staff put on the platform). */
    public void put(String service, Map<String, Object> record) {
        records.computeIfAbsent(service, k -> new ArrayList<>()).add(record);
    }

    /** The calls received, "service params". */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    private Map<String, Object> answer(String service, Map<String, Object> params) {
        synchronized (this) {
            calls.add(service + " " + params);
        }
        if (!records.containsKey(service)) {
            throw new KDBizException("e-commerce api not found: " + service);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> record : records.get(service)) {
            if (matches(record, params)) {
                result.add(record);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", true);
        answer.put("result", result);
        return answer;
    }

    private static boolean matches(Map<String, Object> record, Map<String, Object> params) {
        for (Map.Entry<String, Object> p : params == null ? new LinkedHashMap<String, Object>().entrySet() : params.entrySet()) {
            if (!record.containsKey(p.getKey())) {
                continue;
            }
            Collection<?> wanted = p.getValue() instanceof Collection ? (Collection<?>) p.getValue() : List.of(String.valueOf(p.getValue()));
            boolean any = false;
            for (Object w : wanted) {
                any |= String.valueOf(w).equals(String.valueOf(record.get(p.getKey())));
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    private static Object forward(Object next, String method, Object... args) {
        if (next == null) {
            throw new KDBizException("isc data source not reachable: " + args[0]);
        }
        for (Method m : next.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(next, args);
                } catch (ReflectiveOperationException e) {
                    throw new KDBizException(String.valueOf(e.getCause() == null ? e : e.getCause()));
                }
            }
        }
        throw new KDBizException("no isc method " + method);
    }

    /** The integration service's metadata schema service (isc/iscb). */
    public class Isc {
        private final Object next;

        Isc(Object next) {
            this.next = next;
        }

        public Object callService(String source, String service, Map<String, Object> params, String proxyUser) {
            return dataSource.equals(source) ? answer(service, params) : forward(next, "callService", source, service, params, proxyUser);
        }

        /** The call made on another data source (realSource) than the API's own. */
        public Object callServiceX(String source, String realSource, String service, Map<String, Object> params, String proxyUser) {
            return dataSource.equals(realSource) ? answer(service, params)
                    : forward(next, "callServiceX", source, realSource, service, params, proxyUser);
        }
    }

    /** The integration service's web API service (isc/iscb), by service name. */
    public class WebApi {
        private final Object next;

        WebApi(Object next) {
            this.next = next;
        }

        public Object invoke(String service, Map<String, Object> params) {
            return records.containsKey(service) ? answer(service, params) : forward(next, "invoke", service, params);
        }
    }
}
