/*
 * Holds one search condition: a field name, an optional nested path, an operator string cp and an
 * array of keywords, with a boost factor. Conditions chain into a tree: and() and or() wrap
 * another EsFilterField in a FilterFieldNest tagged "and" or "or", append it to nests and return
 * this. The allAnd flag starts true; setKeywordsOr or setAllAnd(false) clears it, and isKeywordsOr
 * reports the opposite. The class only stores these values; turning them into a query is left to
 * the code that reads them.
 */
package kd.scm.common.es.storage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 查询的条件
 * 可以为and，一个属性有一个值
 * 可以为or，一个属性有多个值
 */
@SuppressWarnings("shallow-clone")
public class EsFilterField implements Serializable {
    String path;
    String name;
    String cp;
    Object[] keywords;
    /**
     * Read through isAllAnd and, negated, through isKeywordsOr, so both views always agree.
     */
    private boolean allAnd = true;

    /**
     * Defaults to 1.0f until setBoost changes it; setBoost returns this for chaining.
     */
    private float boost = 1.0f;

    public EsFilterField() {
    }

    /**
     * @param path     嵌套路径
     * @param name     mapping字段名称
     * @param cp       操作符
     * @param keywords 关键字列表
     */
    @Deprecated
    public EsFilterField(String path, String name, String cp, Object... keywords) {
        this.path = path;
        this.name = name;
        this.cp = cp;
        // The keywords array is kept by reference, so a caller who passes an array and later
        // changes it changes this condition too.
        this.keywords = keywords;
    }

    /**
     * @param path     嵌套路径
     * @param name     mapping字段名称
     * @param cp       操作符
     * @param keywords 关键字列表
     */
    public EsFilterField(String path, String name, Object[] keywords, String cp) {
        this.path = path;
        this.name = name;
        this.cp = cp;
        this.keywords = keywords;
    }

    /**
     * @param name     mapping字段名称
     * @param cp       操作符
     * @param keywords 关键字列表
     */
    public EsFilterField(String name, String cp, Object... keywords) {
        // path stays null here; setPath can add it later.
        this.name = name;
        this.cp = cp;
        this.keywords = keywords;
    }

    public String getName() {
        return name;
    }

    public Object[] getKeywords() {
        return this.keywords;
    }

    public String getCp() {
        return this.cp;
    }

    public float getBoost() {
        return boost;
    }

    public EsFilterField setBoost(float boost) {
        this.boost = boost;
        return this;
    }

    /**
     * Pairs a connector word with a child condition; and() and or() fill both, while the
     * one-argument constructor leaves nestRw null, which toString prints as "null".
     */
    public static class FilterFieldNest implements Serializable {
        String nestRw;
        EsFilterField filter;

        FilterFieldNest() {
        }

        FilterFieldNest(String nestRw, EsFilterField filter) {
            this.nestRw = nestRw;
            this.filter = filter;
        }

        FilterFieldNest(EsFilterField filter) {
            this.filter = filter;
        }

        public String getNestRw() {
            return nestRw;
        }

        public EsFilterField getFilter() {
            return filter;
        }

        public void setNestRw(String nestRw) {
            this.nestRw = nestRw;
        }

        public void setFilter(EsFilterField filter) {
            this.filter = filter;
        }

        @Override
        public String toString() {
            return this.nestRw + this.filter;
        }
    }

    /**
     * 这个集合的内部元素关系为and还是or，取决于上面的旧的：
     * this，也就是本身
     * 可以是and，两个属性，排列组合
     * 可以是or，两个属性，排列组合
     */
    private List<FilterFieldNest> nests = new ArrayList<>();

    public List<FilterFieldNest> getNests() {
        return nests;
    }

    public EsFilterField and(EsFilterField f) {
        // Appends rather than replaces: a.and(b).or(c) leaves a's own fields alone and gives
        // a.nests of [("and", b), ("or", c)].
        return add("and", f);
    }

    public EsFilterField or(EsFilterField f) {
        return add("or", f);
    }

    private EsFilterField add(String nestRw, EsFilterField f) {
        // No null or duplicate check, so the same filter may be added more than once.
        nests.add(new FilterFieldNest(nestRw, f));
        return this;
    }

    public boolean isKeywordsOr() {
        return !this.allAnd;
    }

    public EsFilterField setKeywordsOr() {
        allAnd = false;
        return this;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCp(String cp) {
        this.cp = cp;
    }

    public void setKeywords(Object[] keywords) {
        this.keywords = keywords;
    }

    public boolean isAllAnd() {
        return allAnd;
    }

    public void setAllAnd(boolean allAnd) {
        this.allAnd = allAnd;
    }

    /**
     * Later and() or or() calls append to the list passed here; a null list makes them throw
     * NullPointerException.
     */
    public void setNests(List<FilterFieldNest> nests) {
        this.nests = nests;
    }

    @Override
    public String toString() {
        return "EsFilterField{" +
                "path='" + path + '\'' +
                ", name='" + name + '\'' +
                ", cp='" + cp + '\'' +
                ", keywords=" + Arrays.toString(keywords) +
                ", allAnd=" + allAnd +
                ", boost=" + boost +
                ", nests=" + nests +
                '}';
    }
}
