// Part of the platform stand-in: an in-memory message queue per name. The project's MQ strategies publish to it;
// a run reads what each queue holds (and may pass a message to a MessageConsumer itself).
package kd.bos.mq;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessagePublisher {

    private static final Map<String, List<Object>> QUEUES = new LinkedHashMap<>();

    public static synchronized void publish(String queue, Object message) {
        QUEUES.computeIfAbsent(queue, k -> new ArrayList<>()).add(message);
    }

    /** The messages published to the queue, oldest first. */
    public static synchronized List<Object> getMessages(String queue) {
        return new ArrayList<>(QUEUES.getOrDefault(queue, new ArrayList<>()));
    }

    /** Names of the queues published to, in first-use order. */
    public static synchronized List<String> getQueues() {
        return new ArrayList<>(QUEUES.keySet());
    }

    public static synchronized void clear() {
        QUEUES.clear();
    }
}
