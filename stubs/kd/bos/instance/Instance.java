/* Stand-in for the host platform: the cluster name from the system property clusterName. */
package kd.bos.instance;

public class Instance {
    public static String getClusterName() {
        return System.getProperty("clusterName", "mmc");
    }
}
