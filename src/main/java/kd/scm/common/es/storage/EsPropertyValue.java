/*
 * Pairs a property name with the value to store, along with its data type, optional language and
 * pinyin flag. The String constructors fix the type to STRING; only the four-argument one keeps a
 * Lang. Once built, only value can change through a setter.
 */
package kd.scm.common.es.storage;

import java.util.ArrayList;
import java.util.List;

import kd.bos.lang.Lang;

/**
 * 表示为一个mapping的属性的实际值,
 * 例如：{“name”:{dataType:"STRING",withPinyin:true,value:"abc"}}
 */
public class EsPropertyValue {
    /**
     * 例如name
     */
    private String propertyName;

    private EsDataType dataType;

    /**
     * 为null表示不支持中文（即不支持分词）
     */
    private Lang lang;
    /**
     * 属性的值
     */
    private Object value;

    /**
     * 仅仅当type=string时有效
     */
    private boolean withPinyin;

    /**
     * Public and starts empty; toString leaves it out.
     */
    public List<Object> nests = new ArrayList<>();


    public EsPropertyValue() {
    }

    public EsPropertyValue(String propertyName, Lang lang, String value, boolean withPinyin) {
        this.propertyName = propertyName;
        this.dataType = EsDataType.STRING;
        this.lang = lang;
        this.withPinyin = withPinyin;
        this.value = value;
    }

    public EsPropertyValue(String propertyName, String value, boolean withPinyin) {
        this.propertyName = propertyName;
        this.dataType = EsDataType.STRING;
        this.lang = null;
        this.withPinyin = withPinyin;
        this.value = value;
    }

    public EsPropertyValue(String propertyName, EsDataType dataType, Object value) {
        this.propertyName = propertyName;
        this.dataType = dataType;
        this.lang = null;
        this.value = value;
        this.withPinyin = false;
    }

    /**
     * dataType stays null here, as it does with the no-argument constructor.
     */
    public EsPropertyValue(String propertyName, Object value) {
        this.propertyName = propertyName;
        this.lang = null;
        this.value = value;
        this.withPinyin = false;
    }

    /**
     * Copies only name and data type from the mapping; its lang and withPinyin are not carried
     * over, so both end as null and false.
     */
    public EsPropertyValue(EsMappingProperty mp, Object value) {
        this.propertyName = mp.propertyName;
        this.dataType = mp.dataType;
        this.lang = null;
        this.value = value;
        this.withPinyin = false;
    }


    public String getPropertyName() {
        return propertyName;
    }

    public Lang getLang() {
        return lang;
    }

    public EsDataType getDataType() {
        return dataType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isWithPinyin() {
        return withPinyin;
    }

    @Override
    public String toString() {
        return "EsPropertyValue [propertyName=" + propertyName + ", dataType=" + dataType + ", lang=" + lang
                + ", value=" + value + ", withPinyin=" + withPinyin + "]";
    }

}
