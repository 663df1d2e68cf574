// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.form;

public enum MessageTypes {
    Default
}
