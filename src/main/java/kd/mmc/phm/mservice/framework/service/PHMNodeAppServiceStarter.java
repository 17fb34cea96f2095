/*
 * Registers this node for PHM calculation work in every account's data store when the service
 * starts, and removes that registration when it stops. start hands the work to a background
 * worker. That worker may first create an ephemeral ZooKeeper node. It then walks all accounts
 * through cycleDataCenter, which runs regist and then clears calculation logs for each one. A
 * second worker clears RabbitMQ queues. stop closes the ZooKeeper client and runs unRegist through
 * the same account loop. The static instance_lock guards the shared SysConsts client fields and
 * the delete-then-save of the registration row.
 */
package kd.mmc.phm.mservice.framework.service;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.framework.lifecycle.Service;
import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.instance.Instance;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.utils.RequestContextUtils;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.zk.ZKFactory;
import kd.mmc.phm.common.consts.SysConsts;
import kd.mmc.phm.mservice.framework.mq.rabbit.RabbitMQEnvProvider;
import kd.mmc.phm.mservice.integrate.kdcloud.KDCloudMetaConsts;
import kd.mmc.phm.mservice.utils.Utils;

import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;

@KSObject
public class PHMNodeAppServiceStarter implements Service, AppStarter {

    private static Logger logger = Logger.getLogger(PHMNodeAppServiceStarter.class);

    /**
     * Set as soon as the workers are scheduled, not when they finish, so true only means start has
     * run.
     */
    private boolean isStarted;

    /**
     * Static, so every instance of this class in the JVM shares one lock.
     */
    private static Object instance_lock = new Object();

    @Override
    public String getName() {
        return "mmc-phm-calc-service";
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    @KSMethod
    public void start() {
        // Runs on a pool thread so that start returns at once and does not wait for every account
        // to be processed.
        ThreadPools.executeOnce("mmc-phm-regist-service-worker", new Runnable() {
            public void run() {
                synchronized (instance_lock) {
                    try {
                        // Comparing against the literal first handles an unset property, which
                        // leaves ZooKeeper untouched.
                        if ("open".equals(System.getProperty("PHMIsOpenZkTest"))) {
                            SysConsts.client = ZKFactory.getZKClient(System.getProperty("configUrl"));
                            SysConsts.zk = SysConsts.client.getZookeeperClient().getZooKeeper();
                            // An EPHEMERAL node is removed when the client session ends. If the
                            // node already exists, create throws; the catch logs it and
                            // registration below still runs.
                            SysConsts.zk.create("/" + Instance.getClusterName() + "/" + SysConsts.NODE_ID,
                                    "".getBytes("UTF-8"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
                        }

                    } catch (Exception e) {
                        logger.error(String.format("连接失败：%s", e.getMessage()), e);
                    }
                }

                // Runs outside the lock; regist takes the lock again for each account's write.
                cycleDataCenter(account -> regist(account));
            }
        });

        // Runs apart from registration, so a queue cleanup failure does not block it.
        ThreadPools.executeOnce("mmc-phm-rabbit-queue-cleaner", new Runnable() {
            @Override
            public void run() {
                RabbitMQEnvProvider.getInst().clearUnRelatedQueues();
            }
        });

        isStarted = true;
    }

    @Override
    public void stop() {
        ThreadPools.executeOnce("mmc-unregist-service-worker", new Runnable() {
            public void run() {
                // Uses the same lock as start, so close cannot run between the assignment of
                // SysConsts.client and SysConsts.zk.
                synchronized (instance_lock) {
                    if (SysConsts.client != null) {
                        SysConsts.client.close();
                    }
                }

                // For each account, this deletes this host's registration row and then clears
                // calculation logs that no longer match a registered model.
                cycleDataCenter(account -> unRegist(account));
            }
        });

        isStarted = false;
    }

    /**
     * Writes one row describing this node into the current account's phm_calc_resregist. The
     * account summary string built here is stored as instinfo.
     */
    private void regist(Account account) {
        String instInfo = "DataCenter [accountId=" + account.getAccountId() +
                ", accountName=" + account.getAccountName() +
                ", accountNumber=" + account.getAccountNumber() +
                ", isDefault=" + account.isDefault() +
                ", version=" + account.getVersion() +
                ", eid=" + account.getEid() +
                ", yzjUrl=" + account.getYzjUrl() +
                ", ssoPlugin=" + account.getSsoPlugin() +
                ", yzjWeb=" + account.getYzjWeb() +
                ", yzjOrgNo=" + account.getYzjOrgNo() +
                ", userSourceType=" + account.getUserSourceTypeOutput() +
                ", keyFile=" + account.getKeyFile() +
                ", tenantId=" + account.getTenantId() + "]";
        List<DBInstance> dbList = account.getDBInstanceList();
        StringBuilder info = new StringBuilder();
        for (DBInstance inst : dbList) {
            info.append("DBInst: ").append(inst.getDBInsatnce()).append(", ");
            info.append("IP: ").append(inst.getDbip()).append(", ");
            info.append("Psw: ").append(inst.getDbpassword()).append(", ");
            info.append("Port: ").append(inst.getDbport()).append(", ");
            info.append("DBType: ").append(inst.getDbtype()).append(", ");
            info.append("DBUser: ").append(inst.getDbuser()).append(", ");
            info.append("LoadFactor: ").append(inst.getLoadFactor()).append(", ");
            info.append("isReadOnly: ").append(inst.getReadOnly()).append(", ");
            info.append("RouteKey: ").append(inst.getRouteKey());
            info.append("\r\n");
        }

        // 将当前实例的信息注册
        String ip = Utils.getIP();
        // Holding the lock keeps the delete and the save together, so two regist calls in this JVM
        // cannot interleave and leave two rows for one IP.
        synchronized (instance_lock) {

            // Removes any row left by an earlier run from the same IP before the new row is saved.
            DeleteServiceHelper.delete("phm_calc_resregist", new QFilter[] {new QFilter("instip", "=",
                    ip)});

            DynamicObject serverInfo = BusinessDataServiceHelper.newDynamicObject("phm_calc_resregist");
            serverInfo.set("instid", SysConsts.NODE_ID);
            serverInfo.set("instip", ip);
            serverInfo.set("instinfo", instInfo);
            // Milliseconds since the epoch at the moment of registration.
            serverInfo.set("lastacctime", System.currentTimeMillis());

            // Null when the property is not set, and then stored as such.
            String tag = System.getProperty("mq.debug.queue.tag");
            serverInfo.set("mqtag", tag);

            SaveServiceHelper.save(new DynamicObject[] {serverInfo});
        }
    }

    /**
     * Only the request context set by cycleDataCenter ties this delete to the account. The match
     * is on IP, so a row with another node id from this host is removed too.
     */
    private void unRegist(Account account) {
        String ip = Utils.getIP();

        DeleteServiceHelper.delete("phm_calc_resregist", new QFilter[] {new QFilter("instip", "=",
                ip)});
    }

    /**
     * Builds the set of calculation ids that are still valid and deletes every log outside it. For
     * example, instance A with model entries m1 and m2 yields two ids from createResCalcId(A, m1)
     * and createResCalcId(A, m2).
     */
    private void clearUnRelatedLogs() {
        DynamicObject[] nodes = BusinessDataServiceHelper.load("phm_calc_resregist",
                "instid, resmodelid", new QFilter[0]);
        ArrayList<String> ids = new ArrayList<>();
        for (DynamicObject node : nodes) {
            DynamicObjectCollection entries = node.getDynamicObjectCollection("calc_res_regist_entry");
            for (DynamicObject entry : entries) {
                ids.add(KDCloudMetaConsts.createResCalcId(node.getString("instid"),
                        entry.getString("resmodelid")));
            }
        }

        DeleteServiceHelper.delete("phm_bizmodel_calclog", new QFilter[] {new QFilter("calcid",
                "not in", ids)});
    }

    /**
     * Points each service-helper call at one account by creating its request context first, then
     * runs the given work for that account.
     */
    private void cycleDataCenter(IDBWorker worker) {
        List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
        for (Iterator<Account> iterator = accounts.iterator(); iterator.hasNext();) {
            Account account = iterator.next();

            String tenantId = account.getTenantId();
            String accountId = account.getAccountId();
            RequestContextUtils.createRequestContext(tenantId, accountId, null);

            // The worker gets its own new transaction. A failure there is caught and logged, and
            // the loop still runs the log cleanup and moves on to the next account.
            TXHandle h = TX.requiresNew(this.getClass().getName());
            try {
                worker.work(account);
            } catch (Throwable e) {
                logger.error(String.format("---regist phm calc node failed, Account(tId: %s, aId: %s, name: %s)---",
                        tenantId, accountId, account.getAccountName()), e);
                h.markRollback();
            } finally {
                if (h != null)
                    h.close();
            }

            // The cleanup gets a separate transaction, so its failure does not undo the
            // registration just made.
            h = TX.requiresNew(this.getClass().getName());
            try {
                clearUnRelatedLogs();
            } catch (Throwable e) {
                logger.error(String.format("---clear phm calc node regist model failed, Account(tId: %s, aId: %s, name: %s)---",
                        tenantId, accountId, account.getAccountName()), e);
            } finally {
                if (h != null)
                    h.close();
            }
        }
    }

    /**
     * A single-method interface, which lets start and stop pass regist or unRegist as a lambda.
     */
    private interface IDBWorker {
        void work(Account account);
    }
}
