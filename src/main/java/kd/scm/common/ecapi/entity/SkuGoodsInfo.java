/*
 * JdProdUtil.getJdInfoSimilarSku builds one of these per saleAttrList entry, copying dim and
 * saleName from the enclosing dimension and saleValue, imagePath and skuIds from the entry itself.
 */
package kd.scm.common.ecapi.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * One sale-attribute value of a product family (e.g. colour "red") and the SKUs that carry it.
 */
public class SkuGoodsInfo {

	private int dim;
	private String saleName;
	private String saleValue;
	private String imagePath;
	/**
	 * Starts empty and has no setter; the parser appends to the live list that getSkuIds returns,
	 * so any caller holding it sees and can change its contents.
	 */
	private List<String> skuIds = new ArrayList<>();

	public int getDim() {
		return dim;
	}

	public void setDim(int dim) {
		this.dim = dim;
	}

	public String getSaleName() {
		return saleName;
	}

	public void setSaleName(String saleName) {
		this.saleName = saleName;
	}

	public String getSaleValue() {
		return saleValue;
	}

	public void setSaleValue(String saleValue) {
		this.saleValue = saleValue;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public List<String> getSkuIds() {
		return skuIds;
	}

	@Override
	public String toString() {
		return "SkuGoodsInfo{" + saleName + '=' + saleValue + ", skuIds=" + skuIds + '}';
	}
}
