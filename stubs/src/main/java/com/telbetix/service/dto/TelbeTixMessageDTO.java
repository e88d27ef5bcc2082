// Stand-in for the service DTO library (com.telbetix.service.dto), which no registry serves: the few members the code uses.
package com.telbetix.service.dto;

import it.smea.loocup.connector.reader.TelbeTixMessage;

public class TelbeTixMessageDTO {
    private TelbeTixMessage.Gravity gravity;
    private TelbeTixMessage.Mode mode;
    private String message;

    public void setGravity(TelbeTixMessage.Gravity gravity) {
        this.gravity = gravity;
    }

    public void setMode(TelbeTixMessage.Mode mode) {
        this.mode = mode;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
