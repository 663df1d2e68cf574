// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

/** The validation outcome of an operation: the pks of the bills that failed validation. */
public class ValidateResultCollection {
    private final List<Object> errorPkIds = new ArrayList<>();

    public List<Object> getErrorPkIds() {
        return errorPkIds;
    }
}
