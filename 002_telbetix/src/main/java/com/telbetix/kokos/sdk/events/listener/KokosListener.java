package com.telbetix.kokos.sdk.events.listener;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.telbetix.kokos.sdk.events.EventUtils;
import com.telbetix.kokos.sdk.events.RabbitMQManager;
import com.telbetix.kokos.sdk.events.model.A37Config;
import com.telbetix.kokos.sdk.events.model.TelbetixEvent;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for Kokos listeners that handle events from external systems.
 * 
 * Provides common functionality for:
 * - RabbitMQ connection management
 * - Configuration loading
 * - Event publishing
 * - Listener lifecycle management
 * 
 * Subclasses should implement the execute() method to define their specific behavior.
 */
public abstract class KokosListener implements AutoCloseable {

    /**
     * Instance field named after the base class, so subclass log lines appear under KokosListener.
     */
    Logger logger = LoggerFactory.getLogger(KokosListener.class);
    
    /** Configuration for this listener */
    private A37Config listenerConfiguration;

    /** RabbitMQ connection */
    private Connection connection;

    /** RabbitMQ channel */
    private Channel channel;
    

    /**
     * Creates a listener using environment variables for configuration.
     * 
     * LISTENER_ID:  the listener identifier
     * LISTENER_APP: the application environment
     */
    public KokosListener() {
        // Either variable may be null; a null LISTENER_APP skips the legacy read.
        this(System.getenv("LISTENER_ID"), System.getenv("LISTENER_APP"));
    }

    /**
     * Creates a listener for the specified listener ID.
     * 
     * @param id the listener identifier
     */
    public KokosListener(String id) {
        this(id, null);
    }

    /**
     * Creates a listener for the specified id and application.
     * When an application is given, the legacy configuration is read first.
     * 
     * @param id  the listener identifier
     * @param app the application environment
     */
    public KokosListener(String id, String app) {
        // A failed legacy read is only logged. Construction goes on with whatever configuration
        // loadListenerConfigurations finds for the id.
        if (app!=null){
            try{
                ListenerLegacyConfigReader legacyConfig = new ListenerLegacyConfigReader();
                legacyConfig.readLegacyConfig(id, app);
            }catch(Exception e){
                logger.error("Error reading legacy configuration for listener: {}", id, e);
            }
        }
        // The legacy reader writes its result under this same id, so a successful read is what
        // gets loaded here.
        this.listenerConfiguration = EventUtils.loadListenerConfigurations(id);
        // Counts retries after the first attempt. Each retry is followed by a pause of 2^retry
        // seconds: 2, 4, 8, 16, 32 s.
        int retry = 0;
        if (this.listenerConfiguration.isActive()) {
            boolean initialized = this.init();
            while (!initialized) {
                if (retry >= 5)
                    System.exit(-1); // TODO: launch exception
                initialized = this.init();
                retry++;
                try {
                    Thread.sleep((long) Math.pow(2,retry) * 1000);
                } catch (InterruptedException e) {
                    // An interrupt during the back-off aborts construction.
                    throw new RuntimeException(e);
                }
            }
        } else {
            // An inactive configuration fails construction before any connection is attempted.
            throw new RuntimeException("Listener " + listenerConfiguration.getId() + " is inactive");
        }
    }

    /**
     * Returns the current RabbitMQ connection.
     * 
     * @return the connection
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * Sets the RabbitMQ connection.
     * 
     * @param connection the connection to set
     */
    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    /**
     * Returns the current RabbitMQ channel.
     * 
     * @return the channel
     */
    public Channel getChannel() {
        return channel;
    }

    /**
     * Sets the RabbitMQ channel.
     * 
     * @param channel the channel to set
     */
    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    /**
     * Returns the configuration for this listener.
     * 
     * @return the listener configuration
     */
    public A37Config getA37Config() {
        return listenerConfiguration;
    }

    /**
     * Sets the configuration for this listener.
     * 
     * @param listenerConfiguration the configuration to set
     */
    public void setA37ListenerConfig(A37Config listenerConfiguration) {
        this.listenerConfiguration = listenerConfiguration;
    }

    /**
     * Executes the main listener logic.
     * Must be implemented by subclasses to define specific behavior.
     * 
     * @throws Throwable if any error occurs during execution
     * @see #fireEvent(TelbetixEvent)
     */
    public abstract void execute() throws Throwable;

    /**
     * Initializes the RabbitMQ connection and channel.
     *
     * @return true if initialization succeeded, false if RabbitMQ is not reachable
     */
    private boolean init(){

     String listenerId = this.listenerConfiguration.getId();

        RabbitMQManager rabbitMQManager = new RabbitMQManager();
        try {
            if (this.connection == null) {
                rabbitMQManager.generateConnection();
                this.connection = rabbitMQManager.getConnection();
            }

            if (this.channel == null) {
                // The queue is named after the listener id on telbetixEvtExchange and uses the TTL
                // from the configuration.
                rabbitMQManager.createChannelWithQueue("telbetixEvtExchange", listenerId, this.getA37Config().getTtl(), null);
                this.channel = rabbitMQManager.getChannel();
            }
        } catch (IOException | TimeoutException e) {
            // Only IO and timeout failures become false, which lets the constructor retry; other
            // exceptions propagate.
            logger.warn("Rabbit connection not ready");
           return false;
        }
        return true;
    }

    /**
     * Fires an event to RabbitMQ for processing.
     * 
     * @param event the event to fire
     * @throws Throwable if publishing fails
     */
    public void fireEvent(TelbetixEvent event) throws Throwable {
        // The routing key "<id>.in" matches the default binding of an EventConsumerStartupContext
        // whose queue name is the listener id.
        channel.basicPublish("telbetixEvtExchange", getRoutingKey(), null,
                ObjectMapperWrapper.getWriter().writeValueAsBytes(event));
    }

    /**
     * Returns the routing key for this listener.
     * 
     * @return the routing key
     */
    private String getRoutingKey() {
        return listenerConfiguration.getId() + ".in";
    }

    /**
     * Closes the channel and connection, releasing all resources.
     */
    @Override
    public void close() {
        // Closes the channel before the connection it belongs to; the connection is closed even
        // when closing the channel fails.
        try (Connection ignored = this.connection) {
            this.channel.close();
        } catch (IOException | TimeoutException e) {
            throw new RuntimeException(e);
        }
    }
}
