/*
 * Shared, assignable ZooKeeper client handles, null until set, and a random node id that stays
 * fixed for each JVM run.
 */
package kd.mmc.phm.common.consts;

import java.util.UUID;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.ZooKeeper;

public class SysConsts {
    public static CuratorFramework client;

    public static ZooKeeper zk;

    public static final String NODE_ID = UUID.randomUUID().toString();
}
