package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Sends messages through the message center.
 */
public class MessageUtil {

	private MessageUtil() {
	}

	/**
	 * Sends the message that the map describes: title, content, entityNumber, tplScene (the message's tag), userIds
	 * (the receivers) and bizDataId (the bill), as SendMsgCommonService.toCreatorMap fills them.
	 *
	 * @param isNotice true to send it as a notice, false as a plain message
	 */
	@SuppressWarnings("unchecked")
	public static void sendMessage(Map<String, Object> msg, boolean isNotice) {
		MessageInfo message = new MessageInfo();
		// String.valueOf turns a missing title or content into the text "null", not an empty
		// string.
		message.setTitle(String.valueOf(msg.get("title")));
		message.setContent(String.valueOf(msg.get("content")));
		// entityNumber and tplScene must be strings or absent, or the cast throws
		// ClassCastException.
		message.setEntityNumber((String) msg.get("entityNumber"));
		message.setTag((String) msg.get("tplScene"));
		Object userIds = msg.get("userIds");
		// Any value that is not a List becomes an empty receiver list. The element type is not
		// checked.
		message.setUserIds(userIds instanceof List ? (List<Long>) userIds : new ArrayList<>());
		Object bizDataId = msg.get("bizDataId");
		// The bill id may be a number or its text. A non-numeric value throws
		// NumberFormatException.
		message.setBizDataId(bizDataId == null ? null : Long.valueOf(bizDataId.toString()));
		message.setType(isNotice ? MessageInfo.TYPE_NOTICE : MessageInfo.TYPE_MESSAGE);
		MessageCenterServiceHelper.sendMessage(message);
	}
}
