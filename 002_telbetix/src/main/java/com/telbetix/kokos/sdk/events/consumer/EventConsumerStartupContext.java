package com.telbetix.kokos.sdk.events.consumer;

import com.telbetix.kokos.sdk.events.model.BaseEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Binds a RabbitMQ queue to one or more routing keys on a topic exchange and associates
 * each delivered message with a typed handler.
 *
 * <h3>Group A – default routing key</h3>
 * <pre>{@code
 * EventConsumerStartupContext<OrdersEvent> ctx = new EventConsumerStartupContext<>(
 *     "sd-gateway",
 *     OrdersEvent.class,
 *     Handlers::handleOrder
 * );
 * // routingKeys empty → binds to {queueName}.in on default exchange (telbetixEvtExchange)
 * }</pre>
 *
 * <h3>Group B – multiple routing keys</h3>
 * <pre>{@code
 * EventConsumerStartupContext<InvoicingEvent> ctx = new EventConsumerStartupContext<>(
 *     "invoices-queue",
 *     InvoicingEvent.class,
 *     Handlers::handleInvoice
 * );
 * ctx.addRoutingKey("acc.post.invoice.in");
 * ctx.addRoutingKey("acc.cancel.invoice.in");
 * // queue now receives messages for both routing keys
 * }</pre>
 *
 * <h3>Group C – custom exchange</h3>
 * <pre>{@code
 * EventConsumerStartupContext<BaseEvent> ctx = new EventConsumerStartupContext<>(
 *     "orchestrator-queue", BaseEvent.class, dispatcher::dispatch
 * );
 * ctx.setExchange("erpOrchestratorExchange");
 * ctx.addRoutingKey("erpOrchestratorExchange.in");
 * }</pre>
 *
 * @param <T> the event type, must extend {@link BaseEvent}
 */
public class EventConsumerStartupContext<T extends BaseEvent> {

    /**
     * These three are required: startConsumer throws NullPointerException if any is null.
     */
    private final String             queueName;
    private final Consumer<T>        eventHandler;
    private final Class<T>           eventClass;

    /** Maximum time (ms) a message can sit in the queue. Falls back to {@code RABBITMQ_TTL} env var when null. */
    private Long     ttl;

    /** QOS prefetch limit. Falls back to {@code RABBITMQ_QOS} env var when null. */
    private Integer  qos;

    private final List<String> routingKeys = new ArrayList<>();
    /**
     * Default exchange. setExchange accepts any value, and it is passed unchanged to the exchange
     * declaration.
     */
    private String   exchange = "telbetixEvtExchange";

    /**
     * Arguments are not checked here; nulls surface only when startConsumer validates the context.
     */
    public EventConsumerStartupContext(String queueName, Class<T> eventClass, Consumer<T> eventHandler) {
        this.queueName    = queueName;
        this.eventClass   = eventClass;
        this.eventHandler = eventHandler;
    }

    public String   getQueueName()    { return queueName; }
    public Consumer<T> getEventHandler() { return eventHandler; }
    public Class<T> getEventClass()   { return eventClass; }

    public Long getTtl()               { return ttl; }
    public void setTtl(Long ttl)       { this.ttl = ttl; }

    public Integer getQos()            { return qos; }
    public void setQos(Integer qos)    { this.qos = qos; }

    /**
     * Returns the routing keys to bind, or {@code {queueName}.in} when none have been explicitly set.
     * Use {@link #addRoutingKey(String)} to declare additional bindings.
     */
    public List<String> getRoutingKeys() {
        if (routingKeys.isEmpty()) {
            // Built on each call and never stored, so the first addRoutingKey replaces this
            // default rather than adding to it. The returned list is immutable.
            return List.of(queueName + ".in");
        }
        // Returns the internal list itself. Duplicate keys are kept, and binding the same key
        // twice has no extra effect on the broker.
        return routingKeys;
    }

    /**
     * Registers an additional routing key binding on the configured exchange.
     * Null or blank routing keys are ignored.
     */
    public void addRoutingKey(String routingKey) {
        // Null and blank keys are ignored, so they never trigger a binding attempt.
        if (routingKey != null && !routingKey.isBlank()) {
            this.routingKeys.add(routingKey);
        }
    }

    public String getExchange() {
        return exchange;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

}
