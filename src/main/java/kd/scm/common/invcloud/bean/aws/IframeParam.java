/*
 * Holds what an invoice cloud page needs: the page address, a socket address and the content sent
 * with it.
 */
package kd.scm.common.invcloud.bean.aws;

import java.util.Map;

/**
 * 发票云页面的地址、socket 地址及上送的参数
 */
public class IframeParam {
    private String url;
    private String socketUrl;
    /**
     * Values are untyped; the setter keeps the given map itself.
     */
    private Map<String, Object> content;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSocketUrl() {
        return socketUrl;
    }

    public void setSocketUrl(String socketUrl) {
        this.socketUrl = socketUrl;
    }

    public Map<String, Object> getContent() {
        return content;
    }

    public void setContent(Map<String, Object> content) {
        this.content = content;
    }
}
