// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.context;

import java.util.UUID;

/** One user and one organization. */
public class RequestContext {
    /**
     * One fixed context for all threads, unlike the host, where each request carries its own user
     * and organization.
     */
    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId = 1L;
    private String userName = "administrator";
    private long orgId = 100000L;
    private String tenantId = "tenant";
    private String accountId = "account";
    private String clientFullContextPath = "http://127.0.0.1:8080/ierp/";

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTraceId() {
        return UUID.randomUUID().toString();
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }
}
