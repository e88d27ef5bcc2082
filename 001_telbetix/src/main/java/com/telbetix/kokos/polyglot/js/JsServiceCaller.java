package com.telbetix.kokos.polyglot.js;

import com.telbetix.kokos.exception.KokosException;
import com.telbetix.kokos.model.Fun;
import com.telbetix.kokos.polyglot.ExecutionContext;
import com.telbetix.kokos.polyglot.IServiceCaller;
import com.telbetix.kokos.polyglot.converter.DTOConverter;
import com.telbetix.kokos.polyglot.spl.SplServiceCaller;
import com.telbetix.service.dto.TelbetixDataStructureDTO;

/**
 * A JS service gets the £UIB entry of the FUN as its "params"; the value of its last statement is its answer.
 */
public class JsServiceCaller implements IServiceCaller {

    @Override
    public TelbetixDataStructureDTO callFunizedProgram(String serviceName, Fun fun, ExecutionContext executionContext) throws KokosException {
        Object answer = JsProgramCaller.run(serviceName, SplServiceCaller.createProgramEntry(fun), executionContext);
        return new DTOConverter().getServiceAnswer(answer == null ? "" : answer.toString(), fun);
    }
}
