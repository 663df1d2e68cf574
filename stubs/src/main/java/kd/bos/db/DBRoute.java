// Stand-in for the host platform (kd.bos), not the real host: only the members the project calls.
package kd.bos.db;

/** The database a SQL statement runs on (one in-memory H2 database per route key). */
public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
