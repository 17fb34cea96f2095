/*
 * Exercises PHMNodeAppServiceStarter against in-memory platform stubs, a temporary two-account
 * file and a log captured from the root logger. Two tests also use an in-process ZooKeeper and a
 * RabbitMQ broker on localhost. Each test seeds rows for an account through the thread-local
 * request context. It then calls start or stop through run, which waits for the background threads
 * named "mmc-". Finally it checks the stored rows, the ZooKeeper node, the queues or the log text.
 */
package kd.mmc.phm.mservice.framework.service;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.http.client.Client;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.apache.log4j.*;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.utils.RequestContextUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.zk.ZKFactory;
import kd.mmc.phm.common.consts.SysConsts;
import kd.mmc.phm.mservice.integrate.kdcloud.KDCloudMetaConsts;
import kd.mmc.phm.mservice.utils.Utils;

class PHMNodeAppServiceStarterTest {
    static final String REGIST = "phm_calc_resregist", LOG = "phm_bizmodel_calclog";
    /**
     * Each test instance gets fresh account ids, because the stub store is static and keyed by
     * account id; this keeps rows saved by other tests out of view.
     */
    final String a1 = UUID.randomUUID().toString(), a2 = UUID.randomUUID().toString();
    /**
     * Each test's appender writes here, and the tests search this text for logged failures.
     */
    final StringWriter log = new StringWriter();
    final PHMNodeAppServiceStarter starter = new PHMNodeAppServiceStarter();

    @BeforeEach
    void accounts() throws Exception {
        // Account x gets the DB list "d"; failureInOneAccountIsLoggedAndTheLoopGoesOn rewrites the
        // file without it.
        accounts("x.dbs=d\n");
        Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
    }

    void accounts(String x) throws Exception {
        // The temp file becomes the accounts.file that the AccountUtils stub reads; key order in
        // the properties text does not matter, and x's extra lines come in through the argument.
        System.setProperty("accounts.file", Files.writeString(Files.createTempFile("accounts", ""),
                "accounts=x,y\ny.accountId=" + a2 + "\ny.dbs=d\nx.accountId=" + a1 + "\n" + x).toString());
    }

    /**
     * The account set here stays current on this thread after the call. The returned object is the
     * one the store holds, so changing it later changes the stored row.
     */
    DynamicObject seed(String account, String entity, String name, String value) {
        RequestContextUtils.createRequestContext(null, account, null);
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set(name, value);
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row;
    }

    /**
     * Loads every row of the entity in the given account, in save order, with no filter.
     */
    List<DynamicObject> rows(String account, String entity) {
        RequestContextUtils.createRequestContext(null, account, null);
        return List.of(BusinessDataServiceHelper.load(entity, "", new QFilter[0]));
    }

    /**
     * Threads are snapshotted after job returns, so only "mmc-" threads still alive then are
     * joined, each for at most 20 seconds; threads that have already finished return at once.
     */
    void run(Runnable job) throws Exception {
        job.run();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("mmc-")) {
                t.join(20000);
            }
        }
    }

    @Test
    void startReplacesThisNodesRowInEachAccount() throws Exception {
        // Expected back in each registry row's mqtag column.
        System.setProperty("mq.debug.queue.tag", "dev");
        // Account a2 holds another node's row and then a row with this host's IP; a1 holds only a
        // row with this host's IP.
        DynamicObject other = seed(a2, REGIST, "instid", "n2");
        seed(a1, REGIST, "instip", Utils.getIP());
        seed(a2, REGIST, "instip", Utils.getIP());
        run(starter::start);
        for (String a : List.of(a1, a2)) {
            // The reference comparison works because a takes the very strings a1 and a2. Account
            // a2's list is [other, new row], so this node sits at index 1 there and at index 0 in
            // a1.
            DynamicObject mine = rows(a, REGIST).get(a == a1 ? 0 : 1);
            assertEquals(List.of(SysConsts.NODE_ID, Utils.getIP(), "dev"),
                    List.of(mine.getString("instid"), mine.getString("instip"), mine.getString("mqtag")));
            assertTrue(mine.getString("instinfo").contains("accountId=" + a));
        }
        // The old rows with this host's IP are gone: a1 keeps one row and a2 keeps two, and a2's
        // first row is still the other node's untouched row.
        assertEquals(List.of(1, 2, other), List.of(rows(a1, REGIST).size(), rows(a2, REGIST).size(), rows(a2, REGIST).get(0)));
        assertEquals("mmc-phm-calc-service", starter.getName());
        assertTrue(starter.isStarted());
    }

    @Test
    void onlyLogsOfRegisteredEntriesStay() throws Exception {
        DynamicObject node = seed(a1, REGIST, "instid", "n2");
        // The entry row is saved under a2 with entity "e"; only its place in the n2 row's entry
        // collection matters here.
        node.getDynamicObjectCollection("calc_res_regist_entry").add(seed(a2, "e", "resmodelid", "m1"));
        // createResCalcId("n2", "m1") gives "2:n2/m1", which matches the registered node and
        // model, so this log survives; the n3 log has no node and is removed.
        DynamicObject kept = seed(a1, LOG, "calcid", KDCloudMetaConsts.createResCalcId("n2", "m1"));
        seed(a1, LOG, "calcid", KDCloudMetaConsts.createResCalcId("n3", "m1"));
        run(starter::start);
        assertEquals(List.of(kept), rows(a1, LOG));
        // Clears the stored row's entries in place, so stop finds no registered entry and removes
        // the remaining log.
        node.getDynamicObjectCollection("calc_res_regist_entry").clear();
        run(starter::stop);
        assertEquals(List.of(), rows(a1, LOG));
    }

    @Test
    void zooKeeperNodeLivesWhileStartedAndFailuresAreLogged() throws Exception {
        // The Instance stub's default cluster name "mmc" forms the node path.
        String node = "/mmc/" + SysConsts.NODE_ID;
        // Reset so that the null check below sees only what start assigns.
        SysConsts.client = null;
        try (TestingServer zk = new TestingServer(); CuratorFramework c = ZKFactory.getZKClient(zk.getConnectString())) {
            System.setProperty("configUrl", zk.getConnectString());
            // A persistent node at this node's path, created before start.
            c.create().creatingParentsIfNeeded().forPath(node);
            run(starter::start);
            // Without PHMIsOpenZkTest set, start leaves the shared client unset.
            assertNull(SysConsts.client);
            run(starter::stop);
            System.setProperty("PHMIsOpenZkTest", "open");
            run(starter::start);
            // With the flag on, creating the existing node fails with NodeExists, which is logged,
            // and registration still takes place.
            assertTrue(log.toString().contains("NodeExists"));
            assertEquals(1, rows(a2, REGIST).size());
            run(starter::stop);
            c.delete().forPath(node);
            run(starter::start);
            // A nonzero ephemeral owner means start created the node this time as ephemeral, tied
            // to its session.
            assertNotEquals(0, c.checkExists().forPath(node).getEphemeralOwner());
            run(starter::stop);
            assertNull(c.checkExists().forPath(node));
            assertEquals(List.of(), rows(a2, REGIST));
            assertFalse(starter.isStarted());
            // With the server down, ZKFactory gives up after its 5-second wait and throws "no
            // ZooKeeper at ..."; start must log this and still register the node.
            zk.stop();
            run(starter::start);
        } finally {
            System.clearProperty("PHMIsOpenZkTest");
        }
        assertTrue(log.toString().contains("no ZooKeeper"));
        assertEquals(1, rows(a2, REGIST).size());
    }

    @Test
    void idleQueuesOfThisServiceAreDeleted() throws Exception {
        // Needs a broker on localhost with the management API on port 15672 and the guest login.
        Client api = new Client(new URL("http://localhost:15672/api/"), "guest", "guest");
        try (Connection mq = new ConnectionFactory().newConnection()) {
            var ch = mq.createChannel();
            for (String q : List.of("phm.idle", "phm.busy", "other.idle")) {
                // Declares non-durable, non-exclusive, auto-delete queues; auto-delete removes
                // only queues that have had a consumer, so other.idle is deleted by hand at the
                // end.
                ch.queueDeclare(q, false, false, true, null);
            }
            ch.basicConsume("phm.busy", (tag, message) -> {}, tag -> {});
            // Polls up to 100 × 200 ms = 20 s until the management API reports the consumer, since
            // its statistics arrive later than the broker's own state.
            for (int i = 0; i < 100 && api.getQueue("/", "phm.busy").getConsumerCount() < 1; i++) {
                Thread.sleep(200);
            }
            run(starter::start);
            // Only phm.idle has both the "phm." prefix and no consumer.
            assertNull(api.getQueue("/", "phm.idle"));
            assertNotNull(api.getQueue("/", "phm.busy"));
            assertNotNull(api.getQueue("/", "other.idle"));
            ch.queueDelete("other.idle");
        }
    }

    @Test
    void failureInOneAccountIsLoggedAndTheLoopGoesOn() throws Exception {
        // Rewrites the accounts file without x.dbs, so getDBInstanceList in the Account stub
        // throws for x on the missing value.
        accounts("");
        seed(a1, LOG, "calcid", "stale");
        run(starter::start);
        assertTrue(log.toString().contains("regist phm calc node failed"));
        // Account x's stale log is still removed, and y is still registered, despite x's failure.
        assertEquals(List.of(), rows(a1, LOG));
        assertEquals(1, rows(a2, REGIST).size());
    }
}
