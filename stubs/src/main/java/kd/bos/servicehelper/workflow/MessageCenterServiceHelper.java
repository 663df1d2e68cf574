// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.stub.Store;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/** The message center: sent messages are kept in a list (the users' inboxes). */
public class MessageCenterServiceHelper {
    private static final List<MessageInfo> SENT = new ArrayList<>();

    public static synchronized Long sendMessage(MessageInfo message) {
        SENT.add(message);
        return Store.newId();
    }

    /** The messages sent so far (what the users' inboxes show). */
    public static synchronized List<MessageInfo> getSentMessages() {
        return new ArrayList<>(SENT);
    }
}
