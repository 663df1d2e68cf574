package kd.scm.common.ecapi.jd.entity;

/**
 * Stock of one JD product in one area: JD stock state id, the text shown for it and the remaining number (-1 when JD
 * gives no exact count).
 */
public class JdStockInfo {

	private String state;
	private String desc;
	/**
	 * -1 is not a count, so check for it before comparing with an ordered quantity.
	 */
	private int remainNum;

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getRemainNum() {
		return remainNum;
	}

	public void setRemainNum(int remainNum) {
		this.remainNum = remainNum;
	}
}
