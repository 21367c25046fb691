// Stand-in for the platform class kd.bos.mq.MessagePublisher: prints each published message to stderr.
package kd.bos.mq;

public class MessagePublisher {
    private final String region;
    private final String queue;

    public MessagePublisher(String region, String queue) {
        this.region = region;
        this.queue = queue;
    }

    public void publish(Object message) {
        System.err.println("[MQ " + region + "/" + queue + "] " + message);
    }

    public void close() {
    }
}
