/*
 * A plain bean whose fields start as null, or false for jdLogistics, until a setter fills them.
 * PriceInfo has no import, so it lives in this same package.
 */
package kd.scm.common.ecapi.entity;

/**
 * One e-commerce product as the mall shows it: catalogue data, and its prices once they are looked up.
 */
public class GoodsInfo {

	private String productId;
	private String name;
	private String brand;
	private String category;
	private String imagePath;
	private String unit;
	private String state;
	private String model;
	private String weight;
	private String productArea;
	private String wareQD;
	private String introduction;
	private String param;
	private boolean jdLogistics;
	/**
	 * Stays null until the prices are looked up and set.
	 */
	private PriceInfo priceInfo;

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public String getProductArea() {
		return productArea;
	}

	public void setProductArea(String productArea) {
		this.productArea = productArea;
	}

	public String getWareQD() {
		return wareQD;
	}

	public void setWareQD(String wareQD) {
		this.wareQD = wareQD;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public boolean isJdLogistics() {
		return jdLogistics;
	}

	public void setJdLogistics(boolean jdLogistics) {
		this.jdLogistics = jdLogistics;
	}

	public PriceInfo getPriceInfo() {
		return priceInfo;
	}

	public void setPriceInfo(PriceInfo priceInfo) {
		this.priceInfo = priceInfo;
	}

	@Override
	public String toString() {
		// Prints only the id, name, brand and priceInfo; an unset priceInfo prints as null, and a
		// set one uses its own toString.
		return "GoodsInfo{productId=" + productId + ", name=" + name + ", brand=" + brand + ", priceInfo=" + priceInfo
				+ '}';
	}
}
