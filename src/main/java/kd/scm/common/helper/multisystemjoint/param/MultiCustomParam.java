package kd.scm.common.helper.multisystemjoint.param;

import java.util.LinkedHashMap;

/**
 * @Title MultiCustomParam
 * @Description
 * 自定义参数
 */
public final class MultiCustomParam extends LinkedHashMap<String,String> {

}
