// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.entity.validate.AbstractValidator;

/**
 * What the host's metadata would configure: services by name (for DispatchServiceHelper) and the validator
 * plug-ins of an entity's operation (for OperationServiceHelper). Examples and tests register here.
 */
public final class Registry {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();
    private static final Map<String, List<Supplier<? extends AbstractValidator>>> VALIDATORS = new ConcurrentHashMap<>();

    private Registry() {
    }

    public static void registerService(String serviceName, Object service) {
        SERVICES.put(serviceName, service);
    }

    public static Object service(String serviceName) {
        return SERVICES.get(serviceName);
    }

    public static void registerValidator(String entity, String operation, Supplier<? extends AbstractValidator> validator) {
        VALIDATORS.computeIfAbsent(entity.toLowerCase() + "/" + operation, k -> new ArrayList<>()).add(validator);
    }

    public static List<Supplier<? extends AbstractValidator>> validators(String entity, String operation) {
        return VALIDATORS.getOrDefault(entity.toLowerCase() + "/" + operation, new ArrayList<>());
    }

    public static void clearValidators() {
        VALIDATORS.clear();
    }
}
