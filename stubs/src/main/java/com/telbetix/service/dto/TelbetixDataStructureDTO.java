// Stand-in for the service DTO library (com.telbetix.service.dto), which no registry serves: the few members the code uses.
package com.telbetix.service.dto;

import java.util.List;

public abstract class TelbetixDataStructureDTO {
    private List<TelbeTixMessageDTO> messages;

    public List<TelbeTixMessageDTO> getMessages() {
        return messages;
    }

    public void setMessages(List<TelbeTixMessageDTO> messages) {
        this.messages = messages;
    }
}
