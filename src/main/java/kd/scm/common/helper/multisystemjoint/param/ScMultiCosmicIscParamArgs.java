/*
 * Holds the arguments for a request routed through the integration service: strings that identify
 * the external data source, the link, the source document and the service to run, plus a custom
 * map, a list of parameter rows and an embedded ScMultiCosmicStdParamArgs delegate. The
 * constructor presets the delegate's cloud id, app id and PARAMLIST parameter type, so callers
 * only add the service details and values. Every other field is a plain mutable value with a
 * getter and setter. The two collections and the delegate are created once per instance and handed
 * out live, so callers change them in place.
 */
package kd.scm.common.helper.multisystemjoint.param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.scm.common.helper.multisystemjoint.constant.MServiceParamType;

/**
 * @Title ScMultiCosmicIscParamArgs
 */
public final class ScMultiCosmicIscParamArgs extends ScMultiParamArgs {

    //引入的外部系统数据源
    private String iscDataSource;
    private String iscLink;
    private String iscLinkNumber;
    private String iscSourceType;
    //引入的单据主键
    private String iscSourceId;
    private String iscSourceNumber;
    private String iscSourceFullName;
    private String iscSourceSimpleName;
    private String proxyUser;
    private String iscExecuteServiceNumber;
    /**
     * Returned live by getCustomMap, so callers may add to it directly. putCustomMap is the only
     * method here that writes to it, and it stores a whole map under each key.
     */
    private final Map<String,Object> customMap = new HashMap<>(16);
    /**
     * Starts empty and only grows, because setParamEntry appends to it.
     */
    private final List<Map<String, String>> paramEntry = new ArrayList<>(16);
    /**
     * The same delegate object is returned on every getStdDelegate call, so settings made on it
     * persist for the life of this instance.
     */
    private final ScMultiCosmicStdParamArgs stdDelegate = new ScMultiCosmicStdParamArgs();

    /**
     * Presets the delegate to cloud "isc", app "iscb" and PARAMLIST, where parameter values are
     * passed positionally. Callers that need other values must override them on getStdDelegate().
     */
    public ScMultiCosmicIscParamArgs() {
        //默认设置值
        this.stdDelegate.setCloudId("isc");
        this.stdDelegate.setAppId("iscb");
        this.stdDelegate.setParamType(MServiceParamType.PARAMLIST);
    }

    public String getIscDataSource() {
        return iscDataSource;
    }

    public void setIscDataSource(String iscDataSource) {
        this.iscDataSource = iscDataSource;
    }

    public String getIscLink() {
        return iscLink;
    }

    public void setIscLink(String iscLink) {
        this.iscLink = iscLink;
    }

    public String getIscLinkNumber() {
        return iscLinkNumber;
    }

    public void setIscLinkNumber(String iscLinkNumber) {
        this.iscLinkNumber = iscLinkNumber;
    }

    public String getIscSourceType() {
        return iscSourceType;
    }

    public void setIscSourceType(String iscSourceType) {
        this.iscSourceType = iscSourceType;
    }

    public String getIscSourceId() {
        return iscSourceId;
    }

    public void setIscSourceId(String iscSourceId) {
        this.iscSourceId = iscSourceId;
    }

    public String getIscSourceNumber() {
        return iscSourceNumber;
    }

    public String getIscSourceFullName() {
        return iscSourceFullName;
    }

    public void setIscSourceFullName(String iscSourceFullName) {
        this.iscSourceFullName = iscSourceFullName;
    }

    public String getIscSourceSimpleName() {
        return iscSourceSimpleName;
    }

    public void setIscSourceSimpleName(String iscSourceSimpleName) {
        this.iscSourceSimpleName = iscSourceSimpleName;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getIscExecuteServiceNumber() {
        return iscExecuteServiceNumber;
    }


    public void setIscExecuteServiceNumber(String iscExecuteServiceNumber) {
        this.iscExecuteServiceNumber = iscExecuteServiceNumber;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public Map<String, Object> getCustomMap() {
        return customMap;
    }

    /**
     * A second call with the same paramKey replaces the earlier map under that key.
     */
    public void putCustomMap(String paramKey,Map<String, Object> customMap) {
        this.customMap.put(paramKey,customMap);
    }

    public List<Map<String, String>> getParamEntry() {
        return paramEntry;
    }

    /**
     * Appends rather than replaces, so two calls with lists of 2 and 3 rows leave 5 rows.
     * ArrayList.addAll throws NullPointerException when the argument is null.
     */
    public void setParamEntry(List<Map<String, String>> paramEntry) {
        this.paramEntry.addAll(paramEntry);
    }

    public void setIscSourceNumber(String iscSourceNumber) {
        this.iscSourceNumber = iscSourceNumber;
    }

    public ScMultiCosmicStdParamArgs getStdDelegate() {
        return stdDelegate;
    }

    /**
     * Includes the inherited serviceType but not the two inherited Class fields.
     */
    @Override
    public String toString() {
        return "ScMultiCosmicIscParamArgs{" +
                "iscDataSource='" + iscDataSource + '\'' +
                ", iscLink='" + iscLink + '\'' +
                ", iscLinkNumber='" + iscLinkNumber + '\'' +
                ", iscSourceType='" + iscSourceType + '\'' +
                ", iscSourceId='" + iscSourceId + '\'' +
                ", iscSourceNumber='" + iscSourceNumber + '\'' +
                ", iscSourceFullName='" + iscSourceFullName + '\'' +
                ", iscSourceSimpleName='" + iscSourceSimpleName + '\'' +
                ", proxyUser='" + proxyUser + '\'' +
                ", iscExecuteServiceNumber='" + iscExecuteServiceNumber + '\'' +
                ", customMap=" + customMap +
                ", paramEntry=" + paramEntry +
                ", stdDelegate=" + stdDelegate +
                ", serviceType='" + serviceType + '\'' +
                '}';
    }
}
