/* Stand-in for the host platform: a started Curator client for the ZooKeeper at url (host:port). */
package kd.bos.zk;

import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;

public class ZKFactory {
    public static CuratorFramework getZKClient(String url) throws InterruptedException {
        CuratorFramework client = CuratorFrameworkFactory.newClient(url, new RetryOneTime(1000));
        client.start();
        if (!client.blockUntilConnected(5, TimeUnit.SECONDS)) {
            client.close();
            throw new IllegalStateException("no ZooKeeper at " + url);
        }
        return client;
    }
}
