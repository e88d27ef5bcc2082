package com.telbetix.kokos.sdk.events.producer;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.telbetix.kokos.sdk.configuration.DataSourceConfigurationManager;
import com.telbetix.kokos.sdk.events.RabbitMQManager;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes events to a RabbitMQ topic exchange.
 *
 * <p>Uses a single long-lived connection (created once via {@link #getInstance()}) and a small,
 * bounded pool of reusable {@link Channel} objects.</p>
 */
public class EventProducer {

    private static final Logger LOGGER = LoggerFactory.getLogger(EventProducer.class.getName());
    private static final Object INSTANCE_LOCK = new Object();

    // Single long-lived connection shared by all pooled channels
    private static volatile Connection sharedConnection;
    private static final Object CONNECTION_LOCK = new Object();
    private static final ConcurrentLinkedQueue<Channel> CHANNEL_POOL = new ConcurrentLinkedQueue<>();
    /**
     * Caps idle channels only; borrowed channels are not counted, so more than this many can be
     * open at once.
     */
    private static final int MAX_POOL_SIZE = 20;

    private static volatile EventProducer instance;

    /**
     * Opens the connection eagerly; if that fails, getInstance throws and instance stays null, so
     * the next call tries again.
     */
    private EventProducer() throws IOException, TimeoutException {
        ensureConnection();
    }

    public static EventProducer getInstance() throws IOException, TimeoutException {
        // Double-checked locking; instance is volatile so a fully built producer is visible to
        // other threads.
        EventProducer localRef = instance;
        if (localRef == null) {
            synchronized (INSTANCE_LOCK) {
                localRef = instance;
                if (localRef == null) {
                    instance = localRef = new EventProducer();
                    // One hook per created instance; after shutdown() clears instance, a later
                    // getInstance registers another.
                    Runtime.getRuntime().addShutdownHook(
                        new Thread(localRef::shutdown)
                    );
                }
            }
        }
        return localRef;
    }

    /**
     * Ensures the shared connection is open, creating it on first call (or after a disconnect).
     */
    private static void ensureConnection() throws IOException, TimeoutException {
        // Lock-free fast path for the common case of an already open connection.
        if (sharedConnection != null && sharedConnection.isOpen()) return;

        synchronized (CONNECTION_LOCK) {
            // Re-checked under the lock because another thread may have reconnected while this one
            // waited.
            if (sharedConnection != null && sharedConnection.isOpen()) return;
            // Pooled channels belong to the old connection and cannot be reused; they are dropped
            // without an explicit close.
            CHANNEL_POOL.clear();
            RabbitMQManager manager = new RabbitMQManager();
            try {
                manager.generateConnection();
                sharedConnection = manager.getConnection();
                LOGGER.info("RabbitMQ shared connection established successfully");
            } catch (IOException e) {
                LOGGER.error("Failed to establish RabbitMQ connection: {}",
                        DataSourceConfigurationManager.getStandardMessageBrokerDataSource(), e);
                // Rethrown after logging; sharedConnection keeps its old value, so the next call
                // tries again.
                throw e;
            } catch (TimeoutException e) {
                LOGGER.error("RabbitMQ connection timed out. Broker unreachable or overloaded.", e);
                throw e;
            }
        }
    }

    /**
     * Takes an open channel from the pool if available, or creates one from the shared connection.
     */
    private Channel borrowChannel() throws IOException {
        // The volatile field is read once so the open check and createChannel use the same
        // connection.
        Connection connection = sharedConnection;
        if (connection == null || !connection.isOpen()) {
            throw new IOException("RabbitMQ shared connection is not available");
        }

        // Try to pop a usable channel from the pool
        Channel ch;
        // Pooled channels that closed while idle are discarded here and never handed out.
        while ((ch = CHANNEL_POOL.poll()) != null) {
            if (ch.isOpen()) return ch;
        }

        // Pool empty — create a fresh channel from shared connection
        return connection.createChannel();
    }

    /**
     * Returns a channel to the pool, or closes it if the pool is full.
     */
    private void returnChannel(Channel channel) {
        if (channel == null || !channel.isOpen()) return;
        // The size check and offer are separate steps, so concurrent returns can push the pool
        // slightly past the cap.
        if (CHANNEL_POOL.size() < MAX_POOL_SIZE) {
            CHANNEL_POOL.offer(channel);
        } else {
            closeChannelSilently(channel);
        }
    }

    /**
     * Publishes a single event to the given exchange, re-using a pooled channel from the
     * shared connection. The exchange is declared as a durable topic exchange on every call.
     *
     * @param exchange   exchange name
     * @param routingKey routing key
     * @param event      the event object to publish (JSON-marshalled inside the body)
     * @throws IOException if the shared connection is closed or publish fails
     */
    public void publish(String exchange, String routingKey, Object event) throws IOException {
        // Reconnects only when needed; the timeout is wrapped because publish declares only
        // IOException.
        if (sharedConnection == null || !sharedConnection.isOpen()) {
            try {
                ensureConnection();
            } catch (TimeoutException e) {
                throw new IOException("RabbitMQ shared connection timed out while reconnecting", e);
            }
        }

        // Serialized before a channel is borrowed, so a marshalling error never holds a channel
        // and is not logged here.
        byte[] payload = ObjectMapperWrapper.getWriter().writeValueAsBytes(event);
        Channel channel = null;
        try {
            channel = borrowChannel();
            // Declare (or re-declare) the durable topic exchange
            channel.exchangeDeclare(exchange, "topic", true);
            // No message properties are set, so the message has no content type and is not marked
            // persistent.
            channel.basicPublish(exchange, routingKey, null, payload);
            LOGGER.debug("Event published to exchange='{}', routingKey='{}'", exchange, routingKey);
        } catch (IOException e) {
            LOGGER.error("Failed to publish event to RabbitMQ (exchange='{}', routingKey='{}'): {}",
                    exchange, routingKey, e.getMessage(), e);
            if (channel != null && !channel.isOpen()) channel = null; // closed channels are not returned to the pool
            throw e;
        } finally {
            // Reached on success and on failures that left the channel open; those channels go
            // back to the pool.
            if (channel != null) {
                returnChannel(channel);
            }
        }
    }

    private void closeChannelSilently(Channel channel) {
        try { if (channel != null && channel.isOpen()) channel.close(); } catch (Exception ex) {
            LOGGER.warn("Error closing popped extra channel: {}", ex.getMessage());
        }
    }

    /**
     * Holds the connection lock so ensureConnection cannot reopen while closing; channels still
     * borrowed close with the connection. The instance lock is taken first, in the order of
     * getInstance, so the two cannot deadlock.
     */
    public void shutdown() {
        synchronized (INSTANCE_LOCK) {
            synchronized (CONNECTION_LOCK) {
                Channel ch;
                while ((ch = CHANNEL_POOL.poll()) != null) closeChannelSilently(ch);
                try { if (sharedConnection != null && sharedConnection.isOpen()) { sharedConnection.close(); LOGGER.info("RabbitMQ shared connection closed cleanly via shutdown hook"); } } catch (Exception e) {
                    LOGGER.warn("Error closing RabbitMQ connection during shutdown", e);
                }
                sharedConnection = null;
                // Clearing the singleton lets a later getInstance build a new producer and connection.
                instance = null;
            }
        }
    }
}
