/*
 * Describes one field of an index mapping: its name, data type, tokenizer, language, pinyin flag
 * and size, plus an entity number, mapping field, primary-key flag, boost and default value.
 * Constructors that take no data type fix it to STRING, those that take no Lang set it to null,
 * and the tokenizer stays STANDARD unless a constructor or setTokenizerType replaces it. Child
 * properties gather in nests, so one property can describe a nested object. setSize and
 * setTokenizerType return this for chaining.
 */
package kd.scm.common.es.storage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.lang.Lang;

/**
 * 表示为一个mapping类型的属性
 */
public class EsMappingProperty {
    /**
     * 属性名称
     */
    String propertyName;

    /**
     * 1.string(分词，不分词)
     * 2.float,integer,double等等
     */
    EsDataType dataType;

    /**
     * 分词器类型，默认标准分词器
     */
    EsTokenizerType tokenizerType = EsTokenizerType.STANDARD;

    /**
     * zh为中文，en为英文，如果为null，表明不支持中文
     */
    Lang lang;

    /**
     * 中文是否要建添加拼音（简拼、全拼）
     */
    boolean withPinyin;

    /**
     * 属性的值的大小，在创建mapping时需要用到
     * 例如：100,1024
     */
    long propertySize = 1024;


    private String indexEntityNumber;

    private String mappingField;

    private boolean primaryKey;

    /**
     * Null until setBoost is called, unlike the float boost of EsFilterField, which starts at 1.0.
     */
    private BigDecimal boost;

    /**
     * Kept as a String whatever the data type; nothing here converts it.
     */
    private String defaultValue;

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public String getIndexEntityNumber() {
        return indexEntityNumber;
    }

    public void setIndexEntityNumber(String indexEntityNumber) {
        this.indexEntityNumber = indexEntityNumber;
    }

    public String getMappingField() {
        return mappingField;
    }

    public void setMappingField(String mappingField) {
        this.mappingField = mappingField;
    }

    public BigDecimal getBoost() {
        return boost;
    }

    public void setBoost(BigDecimal boost) {
        this.boost = boost;
    }

    /**
     * Created once and never replaced; getNests hands out this same list, so changes made through
     * it show up here.
     */
    private final List<EsMappingProperty> nests = new ArrayList<>();

    public void addNest(EsMappingProperty esMappingProperty) {
        nests.add(esMappingProperty);
    }

    /**
     * Adds the given properties in their list order; a null list throws NullPointerException from
     * ArrayList.addAll.
     */
    public void addNests(List<EsMappingProperty> esMappingProperties) {
        nests.addAll(esMappingProperties);
    }

    public List<EsMappingProperty> getNests() {
        return nests;
    }

    public EsMappingProperty(String propertyName, Lang lang, boolean withPinyin) {
        this.propertyName = propertyName;
        this.dataType = EsDataType.STRING;
        this.lang = lang;
        this.withPinyin = withPinyin;
    }

    public EsMappingProperty(String propertyName, boolean withPinyin) {
        this.propertyName = propertyName;
        this.dataType = EsDataType.STRING;
        this.lang = null;
        this.withPinyin = withPinyin;
    }

    /**
     * Leaves the tokenizer at STANDARD; lang is null and withPinyin false.
     */
    public EsMappingProperty(String propertyName, EsDataType dataType) {
        this.propertyName = propertyName;
        this.dataType = dataType;
        this.lang = null;
        this.withPinyin = false;
    }

    public EsMappingProperty(String propertyName, EsDataType dataType, EsTokenizerType tokenizerType) {
        this.propertyName = propertyName;
        this.dataType = dataType;
        this.lang = null;
        this.withPinyin = false;
        this.tokenizerType = tokenizerType;
    }

    /**
     * The only constructor that takes both a caller-chosen data type and a pinyin flag.
     */
    public EsMappingProperty(String propertyName, EsDataType dataType, EsTokenizerType tokenizerType, boolean withPinyin) {
        this.propertyName = propertyName;
        this.dataType = dataType;
        this.lang = null;
        this.withPinyin = withPinyin;
        this.tokenizerType = tokenizerType;
    }

    public EsMappingProperty setTokenizerType(EsTokenizerType tokenizerType) {
        this.tokenizerType = tokenizerType;
        return this;
    }

    public void setDataType(EsDataType dataType) {
        this.dataType = dataType;
    }

    public EsMappingProperty setSize(long propertySize) {
        // Caps the size: setSize(40000) stores 32766, setSize(100) stores 100; there is no lower
        // bound, so 0 or a negative value is kept.
        if (propertySize > 32766) {
            this.propertySize = 32766L;
        } else {
            this.propertySize = propertySize;
        }
        return this;
    }

    public long getPropertySize() {
        return propertySize;
    }

    public EsDataType getDataType() {
        return dataType;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Lang getLang() {
        return lang;
    }

    public boolean isWithPinyin() {
        return withPinyin;
    }

    public EsTokenizerType getTokenizerType() {
        return tokenizerType;
    }

    @Override
    public String toString() {
        // Prints nests recursively; primaryKey and defaultValue are not included.
        return "EsMappingProperty{" +
                "propertyName='" + propertyName + '\'' +
                ", dataType=" + dataType +
                ", tokenizerType=" + tokenizerType +
                ", lang=" + lang +
                ", withPinyin=" + withPinyin +
                ", propertySize=" + propertySize +
                ", indexEntityNumber='" + indexEntityNumber + '\'' +
                ", mappingField='" + mappingField + '\'' +
                ", boost=" + boost +
                ", nests=" + nests +
                '}';
    }

}
