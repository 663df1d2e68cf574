package kd.scm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * JD stock states (stockStateId of the stock answer) and the text the mall shows for them.
 */
public enum StockEnum {
	/**
	 * Match stockStateId against getVal(). An id that is not listed here matches none of them.
	 */
	SALE(ResManager.loadKDString("有货", "StockEnum_0", "scm-common"), "33"),
	SOLDOUT(ResManager.loadKDString("无货", "StockEnum_1", "scm-common"), "34"),
	BOOK(ResManager.loadKDString("预订", "StockEnum_2", "scm-common"), "36"),
	SOLDOUTBOOK(ResManager.loadKDString("无货开预定", "StockEnum_3", "scm-common"), "99");

	private final String name;
	private final String val;

	StockEnum(String name, String val) {
		this.name = name;
		this.val = val;
	}

	public String getName() {
		return name;
	}

	public String getVal() {
		return val;
	}
}
