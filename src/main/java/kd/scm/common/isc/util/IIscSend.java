package kd.scm.common.isc.util;

import java.util.Map;

/**
 * Sends a custom request to a system reached through an ISC data link.
 */
public interface IIscSend {

    /**
     * @param customMap the request data
     * @param method    the remote service called
     * @param action    the remote action, when the sender needs one
     * @param linkParam which link: {"number": isc_database_link number}
     * @return the remote answer as text
     */
    String doExec(Map<String, Object> customMap, String method, String action, Map<String, Object> linkParam);
}
