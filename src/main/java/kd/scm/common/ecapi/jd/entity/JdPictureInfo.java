package kd.scm.common.ecapi.jd.entity;

/**
 * One picture of a JD product: its URL path, whether it is the main picture (1) and its sort order.
 */
public class JdPictureInfo {

	private String path;
	/**
	 * Only 1 marks the main picture. The default 0 does not.
	 */
	private int primary;
	/**
	 * Text, so it sorts as a string unless parsed.
	 */
	private String orderSort;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getPrimary() {
		return primary;
	}

	public void setPrimary(int primary) {
		this.primary = primary;
	}

	public String getOrderSort() {
		return orderSort;
	}

	public void setOrderSort(String orderSort) {
		this.orderSort = orderSort;
	}
}
