package com.telbetix.kokos.polyglot;

import com.telbetix.kokos.exception.KokosException;
import com.telbetix.kokos.model.Fun;
import com.telbetix.service.dto.TelbetixDataStructureDTO;

/**
 * Contract to call a service
 * 
 *
 */
public interface IServiceCaller {

    /**
     * Call a given service with the specified Fun and with the execution context
     * The Fun should be elaborated by the SystemInterface in order to return a response
     * @param serviceName
     * @param fun
     * @return
     * @throws KokosException
     */
    TelbetixDataStructureDTO callFunizedProgram(String serviceName, Fun fun, ExecutionContext executionContext) throws KokosException;
}
