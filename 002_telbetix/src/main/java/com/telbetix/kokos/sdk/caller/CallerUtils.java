package com.telbetix.kokos.sdk.caller;

import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.KokosUser;
import com.telbetix.kokos.sdk.model.data.TelbetixDataStructure;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.dto.ExecutionContextDTO;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.mapper.ExecutionContextMapper;

public class CallerUtils {

    /**
     * A context of the given app of the configuration, for the user (none: an anonymous user of
     * that app).
     */
    public static ExecutionContext buildExecutionContext(KokosUser user, String app) throws Exception {
        if (user == null) {
            user = new KokosUser();
            user.setApp(app);
        }
        ExecutionContextDTO dto = new ExecutionContextDTO();
        dto.setUser(user);
        return ExecutionContextMapper.fromDTO(dto);
    }

    /**
     * The answer of a FUN read as responseType; its first ERROR message is thrown.
     */
    public static <T extends TelbetixDataStructure> T readResponse(byte[] body, Class<T> responseType) throws Exception {
        T response = ObjectMapperWrapper.getReader().readValue(body, responseType);
        if (response != null && response.getMessages() != null) {
            for (TelbetixMessage message : response.getMessages()) {
                if (message.getGravity() == TelbetixMessage.TelbetixMessageGravity.ERROR) {
                    throw new Exception("Failed to execute fun: " + message.getMessage());
                }
            }
        }
        return response;
    }
}
