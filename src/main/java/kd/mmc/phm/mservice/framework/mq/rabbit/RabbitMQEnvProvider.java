/*
 * Builds a management API client from system properties (host localhost, port 15672, user and
 * password guest by default). It then lists the queues of the vhost named by mq.vhost and deletes
 * those whose names start with mq.queue.prefix (default "phm."), that report a state and that have
 * no consumers. Callers reach one shared instance through getInst.
 */
package kd.mmc.phm.mservice.framework.mq.rabbit;

import java.net.URL;

import com.rabbitmq.http.client.Client;
import com.rabbitmq.http.client.domain.QueueInfo;

import org.apache.log4j.Logger;

/** Deletes this service's idle queues through the broker's management API. */
public class RabbitMQEnvProvider {

    private static Logger logger = Logger.getLogger(RabbitMQEnvProvider.class);

    private static RabbitMQEnvProvider inst = new RabbitMQEnvProvider();

    public static RabbitMQEnvProvider getInst() {
        return inst;
    }

    public void clearUnRelatedQueues() {
        String vhost = System.getProperty("mq.vhost", "/");
        try {
            Client client = new Client(new URL("http://" + System.getProperty("mq.host", "localhost") + ":"
                    + System.getProperty("mq.management.port", "15672") + "/api/"),
                    System.getProperty("mq.user", "guest"), System.getProperty("mq.password", "guest"));
            for (QueueInfo queue : client.getQueues(vhost)) {
                // Without a state its statistics, and so its consumer count, have not arrived yet.
                if (queue.getName().startsWith(System.getProperty("mq.queue.prefix", "phm."))
                        && queue.getState() != null && queue.getConsumerCount() == 0) {
                    client.deleteQueue(vhost, queue.getName());
                }
            }
        } catch (Exception e) {
            // Any failure, including a single failed deletion, ends the pass and is only logged,
            // so queues not yet reached stay until the next call.
            logger.error(String.format("---clear phm rabbit queues failed: %s---", e.getMessage()), e);
        }
    }
}
