package com.telbetix.kokos.listener;

import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.events.listener.KokosListener;
import com.telbetix.kokos.sdk.events.model.TelbetixEvent;
import com.telbetix.kokos.sdk.rpgle.configuration.ConfigurationManager;

import java.util.Map;

/**
 * A listener program of the README: configured by LISTENER_ID and LISTENER_APP, it fires one event
 * with its settings, its source being its exit program.
 */
public class OrderListener extends KokosListener {

    @Override
    public void execute() throws Throwable {
        fireEvent(new TelbetixEvent(getA37Config().getExit(), System.currentTimeMillis(), getA37Config().getListenerCfg()));
    }

    public static void main(String[] args) throws Throwable {
        ConfigurationManager.init("order-listener", MicroExecutorBaseConfiguration.class, Map.of());
        try (OrderListener listener = new OrderListener()) {
            listener.execute();
        }
    }
}
