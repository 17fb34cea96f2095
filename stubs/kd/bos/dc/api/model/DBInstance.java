/* Stand-in for the host platform: a DB instance, read from the accounts file as <key>.<name>=value. */
package kd.bos.dc.api.model;

import java.util.Properties;

public class DBInstance {
    private final Properties props;
    private final String key;

    public DBInstance(Properties props, String key) {
        this.props = props;
        this.key = key;
    }

    private String get(String name) {
        return props.getProperty(key + "." + name);
    }

    public String getDBInsatnce() { return key; }
    public String getDbip() { return get("dbip"); }
    public String getDbpassword() { return get("dbpassword"); }
    public String getDbport() { return get("dbport"); }
    public String getDbtype() { return get("dbtype"); }
    public String getDbuser() { return get("dbuser"); }
    public String getLoadFactor() { return get("loadFactor"); }
    public String getReadOnly() { return get("readOnly"); }
    public String getRouteKey() { return get("routeKey"); }
}
