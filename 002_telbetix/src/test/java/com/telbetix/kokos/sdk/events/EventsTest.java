package com.telbetix.kokos.sdk.events;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;
import com.sun.net.httpserver.HttpServer;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.events.consumer.EventConsumer;
import com.telbetix.kokos.sdk.events.consumer.EventConsumerStartupContext;
import com.telbetix.kokos.sdk.events.listener.KokosListener;
import com.telbetix.kokos.sdk.events.model.A37Config;
import com.telbetix.kokos.sdk.events.model.TelbetixEvent;
import com.telbetix.kokos.sdk.events.producer.EventProducer;
import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * On the RabbitMQ of 127.0.0.1:5672 (started by .ci/run).
 */
class EventsTest {

    final List<String> queues = new ArrayList<>();
    RabbitMQManager broker;

    @BeforeEach
    void connect() throws Exception {
        MicroExecutorBaseConfiguration configuration = new MicroExecutorBaseConfiguration();
        configuration.getMessageBrokerDataSource().setHost("127.0.0.1");
        MicroExecutorBaseConfiguration.setInstance(configuration);
        broker = new RabbitMQManager();
        broker.generateConnection();
    }

    @AfterEach
    void deleteQueues() throws Exception {
        Channel channel = broker.getConnection().createChannel();
        for (String queue : queues) {
            channel.queueDelete(queue);
        }
        broker.getConnection().close();
    }

    String queue(String prefix) {
        queues.add(prefix + UUID.randomUUID());
        return queues.getLast();
    }

    static TelbetixEvent event(String value) {
        return new TelbetixEvent("test", System.currentTimeMillis(), Map.of("ORDER", value));
    }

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
        BlockingQueue<String> handled = new LinkedBlockingQueue<>();
        AtomicInteger failures = new AtomicInteger();
        EventConsumerStartupContext<TelbetixEvent> context = new EventConsumerStartupContext<>(queue, TelbetixEvent.class, event -> {
            if (event.getDataTable().get("ORDER").equals("BAD")) {
                failures.incrementAndGet();
                throw new IllegalStateException("refused");
            }
            handled.add(event.getSource() + " " + event.getDataTable());
        });
        context.setTtl(60000L);
        // Declared as the consumer declares it, so that nothing published before it subscribes is lost.
        broker.createChannelWithQueue("telbetixEvtExchange", queue, 60000L, null);
        Thread consumer = new Thread(() -> {
            try {
                EventConsumer.startConsumer(context);
            } catch (Exception e) {
                handled.add(e.toString());
            }
        });
        consumer.setDaemon(true);
        consumer.start();

        EventProducer.getInstance().publish("telbetixEvtExchange", queue + ".in", event("BAD"));
        EventProducer.getInstance().publish("telbetixEvtExchange", queue + ".in", event("A1"));
        assertEquals("test {ORDER=A1}", handled.poll(10, TimeUnit.SECONDS));
        Thread.sleep(500);
        assertEquals(1, failures.get());
        assertEquals(0, broker.getChannel().messageCount(queue));
    }

    @Test
    void aListenerWithItsLegacyConfigurationFiresEventsToItsQueue() throws Throwable {
        // The ME of the app answering the FUNs of the legacy configuration: a section with two subs.
        Pattern tag = Pattern.compile("1\\(;;([^)]*)\\) P\\(Tag\\(::([A-Z0-9.]+)\\)\\)");
        HttpServer me = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        me.createContext("/api/v2/executeFun", exchange -> {
            Matcher matcher = tag.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            matcher.find();
            String sub = matcher.group(1).substring(matcher.group(1).length() - 2);
            List<String> rows = switch (matcher.group(2)) {
                case "A37.SUPPRV" -> List.of("'Active':{'value':'1'}");
                case "A37.CLSSEZ" -> List.of("'Pgm':{'value':'ORDPGM'},'EvtTTL':{'value':''}");
                case "A37.CNFSEZ" -> List.of("'Name':{'value':'HOST'},'Value':{'value':'erp'}");
                case "SUB" -> List.of("'Cod':{'value':'S1'}", "'Cod':{'value':'S2'}");
                case "A37.MSGVAR" -> List.of("'Name':{'value':'" + sub + "VAR'}");
                default -> List.of("'Field':{'value':'" + sub + "'}");
            };
            byte[] body = ("{'rows':[{'cells':{" + String.join("}},{'cells':{", rows) + "}}]}").replace('\'', '"').getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        me.start();
        App app = new App();
        app.getRegistry().setDefaultHandler("LEGACY");
        app.getRegistry().getHandlers().put("LEGACY", "http://127.0.0.1:" + me.getAddress().getPort());
        MicroExecutorBaseConfiguration.getInstance().getApps().put("ERP", app);

        String id = queue("LOA37_");
        KokosListener listener;
        try {
            listener = new KokosListener(id, "ERP") {
                @Override
                public void execute() throws Throwable {
                    fireEvent(event("A2"));
                }
            };
        } finally {
            me.stop(0);
        }
        try (listener) {
            assertEquals(List.of("S1VAR", "S2VAR"), listener.getA37Config().getEvtVariables());
            assertEquals(30000L, listener.getA37Config().getTtl());
            assertEquals(Map.of("HOST", "erp"), listener.getA37Config().getListenerCfg());
            listener.execute();
            TelbetixEvent received = nextMessage(id);
            assertNotNull(received);
            assertEquals(Map.of("ORDER", "A2"), received.getDataTable());
        }
        Files.delete(EventUtils.LISTENERS_BASE_DIR.resolve(id + ".json"));
    }

    @Test
    void anInactiveListenerDoesNotStart() throws Exception {
        A37Config config = new A37Config();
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
