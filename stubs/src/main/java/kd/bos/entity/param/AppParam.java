// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.entity.param;

/** Which application's parameters, for which org. */
public class AppParam {
    private String appId;
    private Long orgId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
