package com.telbetix.kokos.sdk.events;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.events.consumer.EventConsumer;
import com.telbetix.kokos.sdk.events.consumer.EventConsumerStartupContext;
import com.telbetix.kokos.sdk.events.listener.KokosListener;
import com.telbetix.kokos.sdk.events.model.A37Config;
import com.telbetix.kokos.sdk.events.model.Sub;
import com.telbetix.kokos.sdk.events.model.TelbetixEvent;
import com.telbetix.kokos.sdk.events.producer.EventProducer;
import com.telbetix.kokos.sdk.rpgle.configuration.ConfigurationManager;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.stubs.me.MicroExecutorStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * On the RabbitMQ of 127.0.0.1:5672 (started by .ci/run).
 */
class EventsTest {

    /**
     * Queues to delete after the test; JUnit's default per-method lifecycle gives each test a
     * fresh, empty list.
     */
    final List<String> queues = new ArrayList<>();
    RabbitMQManager broker;

    @BeforeEach
    void connect() throws Exception {
        // Only the broker host is changed from the defaults, and the instance is set before
        // RabbitMQManager is created.
        MicroExecutorBaseConfiguration configuration = new MicroExecutorBaseConfiguration();
        configuration.getMessageBrokerDataSource().setHost("127.0.0.1");
        MicroExecutorBaseConfiguration.setInstance(configuration);
        broker = new RabbitMQManager();
        broker.generateConnection();
    }

    @AfterEach
    void deleteQueues() throws Exception {
        // Deletion uses a new channel, and closing the connection afterwards also closes that
        // channel in the AMQP client.
        Channel channel = broker.getConnection().createChannel();
        for (String queue : queues) {
            channel.queueDelete(queue);
        }
        broker.getConnection().close();
    }

    /**
     * Registers a unique name for cleanup and returns it: the prefix "orders-" gives "orders-"
     * followed by a random UUID. getLast is the SequencedCollection method of Java 21.
     */
    String queue(String prefix) {
        queues.add(prefix + UUID.randomUUID());
        return queues.getLast();
    }

    /**
     * The first test's expected handled string, "test {ORDER=A1}", depends on this source being
     * "test".
     */
    static TelbetixEvent event(String value) {
        return new TelbetixEvent("test", System.currentTimeMillis(), Map.of("ORDER", value));
    }

    /**
     * basicGet with auto-acknowledge, tried up to 50 times 100 ms apart (about five seconds);
     * returns null if nothing arrives.
     */
    TelbetixEvent nextMessage(String queue) throws Exception {
        Channel channel = broker.getConnection().createChannel();
        for (int i = 0; i < 50; i++) {
            GetResponse response = channel.basicGet(queue, true);
            if (response != null) {
                return ObjectMapperWrapper.getReader().readValue(response.getBody(), TelbetixEvent.class);
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    void publishedEventsReachTheConsumerAndAFailedOneIsNotRequeued() throws Exception {
        String queue = queue("orders-");
        // Holds both handled results and the text of any exception from starting the consumer, so
        // a startup failure shows up as a failed equality assertion.
        BlockingQueue<String> handled = new LinkedBlockingQueue<>();
        AtomicInteger failures = new AtomicInteger();
        // The handler counts and throws for ORDER=BAD; any other event is recorded as source, a
        // space, then the data table.
        EventConsumerStartupContext<TelbetixEvent> context = new EventConsumerStartupContext<>(queue, TelbetixEvent.class, event -> {
            if (event.getDataTable().get("ORDER").equals("BAD")) {
                failures.incrementAndGet();
                throw new IllegalStateException("refused");
            }
            handled.add(event.getSource() + " " + event.getDataTable());
        });
        // Matches the 60000 ms TTL of the declaration below, so both declarations of the queue
        // agree.
        context.setTtl(60000L);
        // Declared as the consumer declares it, so that nothing published before it subscribes is lost.
        broker.createChannelWithQueue("telbetixEvtExchange", queue, 60000L, null);
        // Started on a daemon thread so that the consumer does not keep the JVM alive after the
        // tests.
        Thread consumer = new Thread(() -> {
            try {
                EventConsumer.startConsumer(context);
            } catch (Exception e) {
                handled.add(e.toString());
            }
        });
        consumer.setDaemon(true);
        consumer.start();

        // The routing key is the queue name plus ".in".
        EventProducer.getInstance().publish("telbetixEvtExchange", queue + ".in", event("BAD"));
        EventProducer.getInstance().publish("telbetixEvtExchange", queue + ".in", event("A1"));
        // Waits up to 10 s for the good event.
        assertEquals("test {ORDER=A1}", handled.poll(10, TimeUnit.SECONDS));
        // The pause gives a rejected message time to reappear. After it, the assertions require
        // exactly one failure and an empty queue.
        Thread.sleep(500);
        assertEquals(1, failures.get());
        assertEquals(0, broker.getChannel().messageCount(queue));
    }

    @Test
    void aListenerWithItsLegacyConfigurationFiresEventsToItsQueue() throws Throwable {
        // The app erp of the README's listener configuration, its LOA37_SE sent to the stand-in ME
        // that answers from the section files of examples/me-std/loa37.
        MicroExecutorStandIn me = new MicroExecutorStandIn(0, Map.of(), Path.of("../examples/me-std"));
        // The property points ConfigurationManager at the example YAML only during init. It is
        // cleared in finally so that later tests do not see it.
        System.setProperty("kokos.configuration", "../examples/events/listener.yaml");
        try {
            ConfigurationManager.init("test-listener", MicroExecutorBaseConfiguration.class, Map.of()).getApps().get("erp")
                    .getRegistry().getHandlers().put("me-stand-in", "http://127.0.0.1:" + me.getPort());
        } finally {
            System.clearProperty("kokos.configuration");
        }
        // The listener id doubles as the queue the test reads, so it is added for deletion.
        String id = "LOA37_EVT.ORD";
        queues.add(id);
        KokosListener listener;
        try {
            listener = new KokosListener(id, "erp") {
                @Override
                public void execute() throws Throwable {
                    fireEvent(event("A2"));
                }
            };
            // A section the stand-in lacks leaves the listener without a configuration.
            UncheckedIOException missing = assertThrows(UncheckedIOException.class, () -> new KokosListener("LOA37_EVT.NONE", "erp") {
                @Override
                public void execute() {
                }
            });
            assertEquals("No configuration of listener LOA37_EVT.NONE", missing.getMessage());
        } finally {
            me.stop();
        }
        // The listener is AutoCloseable and is closed after the checks.
        try (listener) {
            A37Config config = listener.getA37Config();
            assertEquals("ORDEXIT", config.getExit());
            assertEquals(30000L, config.getTtl());
            assertEquals(Map.of("HOST", "erp.local", "PLANT", "P1"), config.getListenerCfg());
            assertEquals(List.of("EVT.ORD.NEW", "EVT.ORD.SHIP"), config.getSubs().stream().map(Sub::getId).toList());
            assertEquals(List.of(Map.of("Field", "CARRIER", "Len", "15")), config.getSubs().get(1).getSubCfg());
            assertEquals(List.of("ORDER", "CARRIER"), config.getEvtVariables());
            listener.execute();
            TelbetixEvent received = nextMessage(id);
            assertNotNull(received);
            assertEquals(Map.of("ORDER", "A2"), received.getDataTable());
        }
        // Removes the listener's JSON configuration from the listeners base directory;
        // Files.delete throws if the file is absent.
        Files.delete(EventUtils.LISTENERS_BASE_DIR.resolve(id + ".json"));
    }

    @Test
    void anInactiveListenerDoesNotStart() throws Exception {
        A37Config config = new A37Config();
        // Written to disk as inactive, so the one-argument constructor loads it and refuses to
        // start.
        config.setId("LOA37_OFF");
        config.setActive(false);
        EventUtils.writeListenerConfigurations("LOA37_OFF", EventUtils.LISTENERS_BASE_DIR, config);
        RuntimeException e = assertThrows(RuntimeException.class, () -> new KokosListener("LOA37_OFF") {
            @Override
            public void execute() {
            }
        });
        assertEquals("Listener LOA37_OFF is inactive", e.getMessage());
    }
}
