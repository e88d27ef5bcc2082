package com.telbetix.kokos.polyglot.rpg;

import com.telbetix.kokos.exception.KokosException;
import com.telbetix.kokos.model.Fun;
import com.telbetix.kokos.polyglot.ExecutionContext;
import com.telbetix.kokos.polyglot.IServiceCaller;
import com.telbetix.kokos.polyglot.converter.DTOConverter;
import com.telbetix.kokos.polyglot.spl.SplServiceCaller;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Value;
import com.telbetix.service.dto.TelbetixDataStructureDTO;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An RPG service is an RPG program with the £UIB entry of the FUN; it builds its answer on the context's output
 * stream (with £JAX_ADD).
 */
public class RpgServiceCaller implements IServiceCaller {

    @Override
    public TelbetixDataStructureDTO callFunizedProgram(String serviceName, Fun fun, ExecutionContext executionContext) throws KokosException {
        Map<String, Value> entry = new LinkedHashMap<>();
        SplServiceCaller.createProgramEntry(fun).forEach((name, value) -> entry.put(name, new StringValue(value == null ? "" : value.toString(), false)));
        new RpgProgramCaller().callProgram(serviceName, entry, executionContext);
        return new DTOConverter().getServiceAnswer(executionContext.getOutputStream().toString(), fun);
    }
}
