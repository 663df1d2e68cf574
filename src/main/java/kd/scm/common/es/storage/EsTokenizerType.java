/*
 * Names analyzers by the string that getVal and toString return. fromVal maps such a string back
 * by exact, case-sensitive match and returns null for an unknown or null value.
 */
package kd.scm.common.es.storage;

public enum EsTokenizerType {

    STANDARD("standard"),
    IKMAXWORD("ik_max_word"),
    IKSMART("ik_smart"),
    NGRAM_ANALYZER("ngram_analyzer");

    private final String val;

    EsTokenizerType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    @Override
    public String toString() {
        return val;
    }

    public static EsTokenizerType fromVal(String val) {
        EsTokenizerType[] types = values();
        for (EsTokenizerType type : types) {
            if (type.val.equals(val)) {
                return type;
            }
        }
        return null;
    }

}
