/*
 * Lists field data types by their Elasticsearch names; toString gives that name for the mapping's
 * "type" entry, and fromVal returns the constant whose name matches exactly, or null.
 */
package kd.scm.common.es.storage;

@SuppressWarnings("unused")
public enum EsDataType {

    /**
     * getFieldsMapping writes STRING as text, with a keyword subfield.
     */
    STRING("string"),
    TEXT("text"),
    KEYWORD("keyword"),
    NESTED("nested"),
    DATE("date"),
    BOOLEAN("boolean"),
    LONG("long"),
    SHORT("short"),
    BYTE("byte"),
    INTEGER("integer"),
    FLOAT("float"),
    DOUBLE("double"),
    RANGE("range"),
    OBJECT("object"),
    ARRAY("array"),
    ATTACHMENT("attachment"),
    COMPLETION("completion"),
    COMBO("combo");


    private String val;
    EsDataType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
    @Override
    public String toString() {
        return this.val;
    }

    public static EsDataType fromVal(String val){
        EsDataType[] types = EsDataType.values();
        for (EsDataType type : types){
            if (type.val.equals(val)){
                return type;
            }
        }
        return null;
    }
}
