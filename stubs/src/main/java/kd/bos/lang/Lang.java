// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;
}
