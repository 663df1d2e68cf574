// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.form;

/** Text values kept for one open page. */
public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
