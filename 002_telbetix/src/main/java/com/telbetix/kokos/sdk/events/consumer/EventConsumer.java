package com.telbetix.kokos.sdk.events.consumer;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;
import com.telbetix.kokos.sdk.configuration.DataSourceConfigurationManager;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.events.RabbitMQManager;
import com.telbetix.kokos.sdk.events.model.BaseEvent;
import com.telbetix.kokos.sdk.events.model.TelbetixEvent;
import com.telbetix.kokos.sdk.rpgle.configuration.ConfigurationManager;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point for event consumers.
 *
 * <p>Consumes one or more queues, each from the topic exchange configured in its context
 * (by default {@code telbetixEvtExchange}).
 * Each queue is bound to all its {@code routingKeys} on that exchange.
 *
 * <p>When {@code routingKeys} is empty the default routing key {@code {queueName}.in}
 * is applied automatically.
 *
 * <h2>Configuration</h2>
 * <ul>
 *   <li>{@code RABBITMQ_QOS}: maximum unACKed messages per channel (default: {@value #DEFAULT_QOS})</li>
 *   <li>{@code RABBITMQ_TTL}: message TTL in milliseconds (default: {@value #DEFAULT_TTL})</li>
 * </ul>
 *
 * <h2>Message acknowledgement</h2>
 * <p>Manual ACK: each message is ACKed only after the handler completes.
 * Processing errors are NACKed without requeue.
 *
 * <h2>Usage</h2>
 * <pre>{@code
 * public static void main(String[] args) throws Exception {
 *     EventConsumerStartupContext<SalesOrderEvent> order =
 *         new EventConsumerStartupContext<>("sd-gateway", SalesOrderEvent.class, Handlers::onOrder);
 *     order.addRoutingKey("erp.create.order.in");
 *     order.addRoutingKey("erp.modify.order.in");
 *
 *     EventConsumerStartupContext<InvoiceEvent> invoice =
 *         new EventConsumerStartupContext<>("invoices-queue", InvoiceEvent.class, Handlers::onInvoice);
 *     invoice.addRoutingKey("acc.post.invoice.in");
 *
 *     EventConsumer.startConsumer(order, invoice);
 * }
 * }</pre>
 */
public class EventConsumer {

    /**
     * Prefetch limit used when neither the context nor RABBITMQ_QOS sets one.
     */
    private static final int DEFAULT_QOS = 200;
    /**
     * 30 000 ms, the longest a message may wait in the queue when neither the context nor
     * RABBITMQ_TTL sets one.
     */
    private static final long DEFAULT_TTL = 1000L * 30;
    private static final Logger LOGGER = LoggerFactory.getLogger(EventConsumer.class);

    private EventConsumer() {
        // utility class
    }

    /**
     * A consumer program: consumes the queue named by the first argument, bound on
     * telbetixEvtExchange to the routing keys of the others, and prints each TelbetixEvent. The
     * broker is the messageBrokerDataSource of the configuration file (see ConfigurationManager).
     */
    public static void main(String[] args) throws Exception {
        ConfigurationManager.init("event-consumer", MicroExecutorBaseConfiguration.class, Map.of());
        EventConsumerStartupContext<TelbetixEvent> context = new EventConsumerStartupContext<>(args[0], TelbetixEvent.class, System.out::println);
        Arrays.stream(args).skip(1).forEach(context::addRoutingKey);
        startConsumer(context);
    }

    /**
     * Starts a consumer for a single queue. Blocks until the JVM shuts down.
     */
    public static void startConsumer(EventConsumerStartupContext<?> context)
            throws IOException, TimeoutException, InterruptedException {
        // Wraps the single context so both overloads go through the same validation and setup.
        startConsumer(new EventConsumerStartupContext<?>[] { context });
    }

    /**
     * Starts consumers for one or more queues. Blocks until the JVM shuts down.
     * All queues share a single RabbitMQ connection; each queue gets its own channel,
     * and handlers run on a shared virtual-thread executor.
     *
     * <p>On JVM shutdown a hook closes all channels and the connection.
     *
     * @throws IllegalArgumentException if {@code contexts} is null or empty
     * @throws NullPointerException     if a context or one of its required values is null
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static void startConsumer(EventConsumerStartupContext<?>... contexts)
            throws IOException, TimeoutException, InterruptedException {
        if (contexts == null || contexts.length == 0) {
            throw new IllegalArgumentException("At least one EventConsumerStartupContext must be provided");
        }
        // All contexts are checked before any connection is opened, so one bad context fails the
        // whole call without touching the broker.
        for (EventConsumerStartupContext<?> ctx : contexts) {
            Objects.requireNonNull(ctx, "context must not be null");
            Objects.requireNonNull(ctx.getQueueName(), "queueName must not be null");
            Objects.requireNonNull(ctx.getEventHandler(), "eventHandler must not be null");
            Objects.requireNonNull(ctx.getEventClass(), "eventClass must not be null");
        }

        // One manager and one connection serve every queue. The catch blocks only log and rethrow,
        // so the caller gets the original exception.
        RabbitMQManager sharedManager = new RabbitMQManager();
        try {
            sharedManager.generateConnection();
            LOGGER.info("RabbitMQ connection established for event consumer");
        } catch (IOException e) {
            // Logs the configured broker data source to show which endpoint could not be reached.
            LOGGER.error(
                    "Failed to establish RabbitMQ connection for event consumer: {}",
                    DataSourceConfigurationManager.getStandardMessageBrokerDataSource(), e);
            throw e;
        } catch (TimeoutException e) {
            LOGGER.error("RabbitMQ connection timed out during startup. The broker may be unreachable or overloaded.", e);
            throw e;
        }

        // One virtual thread per delivery, named event-consumer-0, event-consumer-1 and so on. The
        // executor itself has no bound; the basicQos prefetch caps how many deliveries per queue
        // are unacknowledged at once.
        ExecutorService eventExecutor = Executors.newThreadPerTaskExecutor(
                Thread.ofVirtual().name("event-consumer-", 0).factory());

        // Holds only channels whose setup completed, so both cleanup paths close exactly those.
        List<Channel> channels = new ArrayList<>();
        try {
            for (EventConsumerStartupContext ctx : contexts) {
                String queueName = ctx.getQueueName();
                String exchange  = ctx.getExchange();
                int qos = resolveQos(ctx.getQos());
                long ttl = resolveTtl(ctx.getTtl());

                LOGGER.info("Subscribing — exchange: '{}', queue: '{}'", exchange, queueName);
                try {
                    Channel channel = sharedManager.getConnection().createChannel();
                    // Declarations succeed again when the arguments match. A queue or exchange
                    // that already exists with different arguments (TTL, type, durability) makes
                    // the broker close the channel with an error.
                    channel.exchangeDeclare(exchange, "topic", true);
                    Map<String, Object> args = new HashMap<>();
                    // Passed as a long. The TTL applies to every message in this queue.
                    args.put("x-message-ttl", ttl);
                    args.put("x-queue-type", "classic");
                    // Durable, not exclusive, not auto-deleted, so the queue outlives this
                    // process.
                    channel.queueDeclare(queueName, true, false, false, args);

                    // Never empty: getRoutingKeys falls back to "{queueName}.in".
                    for (String routingKey : (List<String>) ctx.getRoutingKeys()) {
                        channel.queueBind(queueName, exchange, routingKey);
                        LOGGER.info("Bound queue '{}' to routing key '{}' on exchange '{}'", queueName, routingKey, exchange);
                    }

                    // Must come before basicConsume, because the per-consumer prefetch applies
                    // only to consumers started after it is set.
                    channel.basicQos(qos);
                    // Consumer tags must be unique per channel. Each queue has its own channel, so
                    // "orders" simply becomes "orders.tag".
                    String consumerTag = queueName + ".tag";
                    subscribe(channel, queueName, consumerTag, ctx, eventExecutor);
                    channels.add(channel);
                } catch (IOException e) {
                    LOGGER.error("Failed to set up consumer for queue '{}' on exchange '{}': {}", queueName, exchange, e.getMessage(), e);
                    throw e;
                }
            }
        } catch (IOException | RuntimeException e) {
            // Any setup failure closes what was opened so far before rethrowing. Close errors are
            // swallowed so they cannot hide the original exception.
            channels.forEach(ch -> { try { ch.close(); } catch (Exception ignored) {} });
            try { sharedManager.getConnection().close(); } catch (Exception ignored) {}
            eventExecutor.shutdown();
            throw e;
        }

        CountDownLatch shutdownLatch = new CountDownLatch(1);
        // Order matters: stop accepting handler tasks, then close channels, then the connection.
        // The broker returns deliveries that are still unacknowledged when their channel closes to
        // the queue.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            LOGGER.info("Shutting down EventConsumer gracefully ({} queue(s))", channels.size());
            eventExecutor.shutdown();
            channels.forEach(ch -> { try { ch.close(); } catch (Exception ignored) {} });
            try { sharedManager.getConnection().close(); } catch (Exception ignored) {}
        }));

        // Keeps the calling thread parked; deliveries are handled on client and executor threads.
        shutdownLatch.await();
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static <T extends BaseEvent> void subscribe(
            Channel channel,
            String queueName,
            String consumerTag,
            EventConsumerStartupContext<T> context,
            ExecutorService eventExecutor) throws IOException {
        // With autoAck off, each delivery stays unacknowledged, and counts toward the prefetch
        // limit, until its handler task ACKs or NACKs it.
        channel.basicConsume(
                queueName,
                false,           // manual ACK
                consumerTag,
                new EventDeliveryConsumer<>(channel, context.getEventClass(), context.getEventHandler(), eventExecutor)
        );
    }

    /**
     * Precedence: context value, then a non-blank RABBITMQ_QOS, then DEFAULT_QOS. A non-numeric
     * env value throws NumberFormatException during startup.
     */
    private static int resolveQos(Integer contextQos) {
        if (contextQos != null) return contextQos;
        String env = System.getenv("RABBITMQ_QOS");
        if (env != null && !env.isBlank()) return Integer.parseInt(env);
        LOGGER.warn("RABBITMQ_QOS not set — using default: {}", DEFAULT_QOS);
        return DEFAULT_QOS;
    }

    /**
     * Same precedence as resolveQos: context, then a non-blank RABBITMQ_TTL, then DEFAULT_TTL. A
     * non-numeric value throws at startup.
     */
    private static long resolveTtl(Long contextTtl) {
        if (contextTtl != null) return contextTtl;
        String env = System.getenv("RABBITMQ_TTL");
        if (env != null && !env.isBlank()) return Long.parseLong(env);
        LOGGER.warn("RABBITMQ_TTL not set — using default: {} ms", DEFAULT_TTL);
        return DEFAULT_TTL;
    }

    // ---------------------------------------------------------------------------------------------

    private static class EventDeliveryConsumer<T extends BaseEvent> extends DefaultConsumer {

        private final Class<T>           eventClass;
        private final Consumer<T>        eventHandler;
        private final ExecutorService    executor;

        EventDeliveryConsumer(Channel channel, Class<T> eventClass, Consumer<T> eventHandler, ExecutorService executor) {
            super(channel);
            this.eventClass   = eventClass;
            this.eventHandler = eventHandler;
            this.executor     = executor;
        }

        @Override
        public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
            // Submit to virtual-thread executor so the delivery callback returns immediately,
            // freeing the RabbitMQ network thread to receive the next message.
            // basicAck/basicNack are synchronized to guard against concurrent Channel access
            // from multiple in-flight handler tasks.
            executor.submit(() -> {
                try {
                    // A body that cannot be read as eventClass falls into the catch and is NACKed
                    // like a handler failure.
                    T event = ObjectMapperWrapper.getReader().readValue(body, eventClass);
                    LOGGER.debug("Received event — source: '{}', timestamp: {}", event.getSource(), event.getTimestamp());
                    eventHandler.accept(event);
                    // Reached only if the handler returns normally; a handler exception skips the
                    // ACK.
                    synchronized (getChannel()) {
                        getChannel().basicAck(envelope.getDeliveryTag(), false);
                    }
                } catch (Exception e) {
                    // requeue=false drops the message so one that always fails is not redelivered
                    // endlessly.
                    LOGGER.error("Error processing event — NACK (no requeue): {}", e.getMessage(), e);
                    try {
                        synchronized (getChannel()) {
                            // multiple=false rejects only this delivery tag, leaving other
                            // in-flight messages untouched.
                            getChannel().basicNack(envelope.getDeliveryTag(), false, false);
                        }
                    } catch (IOException nackEx) {
                        LOGGER.error("Failed to NACK message", nackEx);
                    }
                }
            });
        }

        @Override
        public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {
            // Only broker or network closures are logged; closes made by the shutdown hook count
            // as application-initiated.
            if (!sig.isInitiatedByApplication()) {
                LOGGER.error("RabbitMQ channel shut down unexpectedly: {}", sig.getReason());
            }
        }
    }
}
