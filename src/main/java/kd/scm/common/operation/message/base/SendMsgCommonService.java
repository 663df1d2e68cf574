package kd.scm.common.operation.message.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * What messages to bill creators have in common: who created the bills, which of them can still log in, and the
 * receiver part of a message.
 */
public class SendMsgCommonService {

	/** The creators (bos_user ids) of the bills, each once. */
	public List<Long> getBillCreators(List<DynamicObject> bills) {
		List<Long> creators = new ArrayList<>();
		for (DynamicObject bill : bills) {
			long creator = bill.getLong("creator");
			// A creator of 0 is unset and is skipped. The order of first appearance is kept.
			if (creator != 0L && !creators.contains(creator)) {
				creators.add(creator);
			}
		}
		return creators;
	}

	/** The users among these that are enabled (bos_user.enable = "1"). */
	public Set<Long> filterUnableUser(List<Long> userIds) {
		Set<Long> enabled = new HashSet<>();
		// An empty list returns before any query, so no filter with an empty "in" list is ever
		// built.
		if (userIds.isEmpty()) {
			return enabled;
		}
		// enable is compared as the text "1", not as a number or a boolean.
		QFilter filter = new QFilter("id", "in", userIds).and(new QFilter("enable", "=", "1"));
		for (DynamicObject user : QueryServiceHelper.query("bos_user", "id", new QFilter[] { filter })) {
			enabled.add(user.getLong("id"));
		}
		return enabled;
	}

	/** The receiver part of a message to the bill's creator: userIds (the creator) and bizDataId (the bill). */
	public Map<String, Object> toCreatorMap(DynamicObject bill) {
		Map<String, Object> msg = new HashMap<>();
		List<Long> userIds = new ArrayList<>(1);
		// The creator is taken as it is, including 0.
		userIds.add(bill.getLong("creator"));
		msg.put("userIds", userIds);
		msg.put("bizDataId", bill.getPkValue());
		return msg;
	}
}
