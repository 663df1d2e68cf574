// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.workflow.engine.msg.info;

import java.util.ArrayList;
import java.util.List;

/** A message to users through the message center. */
public class MessageInfo {
    public static final String TYPE_MESSAGE = "message";
    public static final String TYPE_NOTICE = "notice";

    private String title;
    private String content;
    private List<Long> userIds = new ArrayList<>();
    private String entityNumber;
    private Long bizDataId;
    private String tag;
    private String type = TYPE_MESSAGE;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setType(String type) {
        this.type = type;
    }
}
