package com.telbetix.kokos.sdk.model.datasource;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A RabbitMQ broker; a value left unset takes the client's default (port 5672, guest, vhost "/").
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class MessageBrokerDataSource extends DataSource {
    private String host;
    private Integer port;
    private String username;
    private String password;
    private String virtualHost;
}
