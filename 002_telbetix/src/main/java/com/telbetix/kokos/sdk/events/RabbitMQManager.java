package com.telbetix.kokos.sdk.events;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.telbetix.kokos.sdk.configuration.DataSourceConfigurationManager;
import com.telbetix.kokos.sdk.model.datasource.MessageBrokerDataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * A connection to the standard message broker of the configuration, and a channel on it.
 */
public class RabbitMQManager {
    private Connection connection;
    private Channel channel;

    public void generateConnection() throws IOException, TimeoutException {
        MessageBrokerDataSource ds = DataSourceConfigurationManager.getStandardMessageBrokerDataSource();
        ConnectionFactory factory = new ConnectionFactory();
        if (ds.getHost() != null) factory.setHost(ds.getHost());
        if (ds.getPort() != null) factory.setPort(ds.getPort());
        if (ds.getUsername() != null) factory.setUsername(ds.getUsername());
        if (ds.getPassword() != null) factory.setPassword(ds.getPassword());
        if (ds.getVirtualHost() != null) factory.setVirtualHost(ds.getVirtualHost());
        connection = factory.newConnection();
    }

    public Connection getConnection() {
        return connection;
    }

    public Channel getChannel() {
        return channel;
    }

    /**
     * A channel with the durable topic exchange and the durable classic queue (messages expiring
     * after ttl ms, when given) bound to it by the routing key "queue.in", as EventConsumer
     * declares them.
     */
    public void createChannelWithQueue(String exchange, String queue, Long ttl, Map<String, Object> args) throws IOException {
        channel = connection.createChannel();
        channel.exchangeDeclare(exchange, "topic", true);
        Map<String, Object> arguments = args != null ? new HashMap<>(args) : new HashMap<>();
        if (ttl != null) arguments.put("x-message-ttl", ttl);
        arguments.put("x-queue-type", "classic");
        channel.queueDeclare(queue, true, false, false, arguments);
        channel.queueBind(queue, exchange, queue + ".in");
    }
}
