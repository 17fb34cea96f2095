/* Stand-in for the host platform: an account, read from the accounts file as <key>.<name>=value. */
package kd.bos.dc.api.model;

import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

public class Account {
    private final Properties props;
    private final String key;

    public Account(Properties props, String key) {
        this.props = props;
        this.key = key;
    }

    private String get(String name) {
        return props.getProperty(key + "." + name);
    }

    public String getAccountId() { return get("accountId"); }
    public String getAccountName() { return get("accountName"); }
    public String getAccountNumber() { return get("accountNumber"); }
    public boolean isDefault() { return Boolean.parseBoolean(get("isDefault")); }
    public String getVersion() { return get("version"); }
    public String getEid() { return get("eid"); }
    public String getYzjUrl() { return get("yzjUrl"); }
    public String getSsoPlugin() { return get("ssoPlugin"); }
    public String getYzjWeb() { return get("yzjWeb"); }
    public String getYzjOrgNo() { return get("yzjOrgNo"); }
    public String getUserSourceTypeOutput() { return get("userSourceType"); }
    public String getKeyFile() { return get("keyFile"); }
    public String getTenantId() { return get("tenantId"); }

    public List<DBInstance> getDBInstanceList() {
        return Stream.of(get("dbs").split(",")).map(db -> new DBInstance(props, db.trim())).toList();
    }
}
