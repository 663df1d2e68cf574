// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
    @Override
    public java.text.SimpleDateFormat getDateFormat() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd");
    }
}
