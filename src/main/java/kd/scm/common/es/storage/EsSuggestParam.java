/*
 * Serializable holder for a completion suggestion request: the completion field to search, the
 * typed prefix, the fuzziness level and whether duplicate suggestions are dropped. It carries no
 * logic. The two-argument constructor fills field and prefix and leaves fuzziness at ZERO and
 * skipDuplicates false.
 */
package kd.scm.common.es.storage;

import java.io.Serializable;

/**
 * 搜索词自动补全参数：completion 类型的字段、输入的前缀、模糊等级、是否去重.
 */
public class EsSuggestParam implements Serializable {
    private String field;
    private String prefix;
    /**
     * Defaults to no fuzziness, so only completions that start with the prefix come back.
     */
    private EsFuzzinessEnum fuzziness = EsFuzzinessEnum.ZERO;
    /**
     * False by default, so identical completions coming from different documents are all returned.
     */
    private boolean skipDuplicates;

    public EsSuggestParam() {
    }

    public EsSuggestParam(String field, String prefix) {
        this.field = field;
        this.prefix = prefix;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public EsFuzzinessEnum getFuzziness() {
        return fuzziness;
    }

    public void setFuzziness(EsFuzzinessEnum fuzziness) {
        this.fuzziness = fuzziness;
    }

    public boolean isSkipDuplicates() {
        return skipDuplicates;
    }

    public void setSkipDuplicates(boolean skipDuplicates) {
        this.skipDuplicates = skipDuplicates;
    }
}
