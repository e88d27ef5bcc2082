package com.telbetix.kokos.polyglot.java;

import com.telbetix.kokos.exception.KokosException;
import com.telbetix.kokos.model.Fun;
import com.telbetix.kokos.polyglot.ExecutionContext;
import com.telbetix.kokos.polyglot.IServiceCaller;
import com.telbetix.kokos.polyglot.config.KokosPolyglotConfiguration;
import com.telbetix.kokos.polyglot.converter.DTOConverter;
import com.telbetix.kokos.polyglot.spl.SplServiceCaller;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Value;
import com.telbetix.service.dto.TelbetixDataStructureDTO;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A Java service is a program of the service package called with the £UIB entry of the FUN; it writes its answer
 * to the context's output stream.
 */
public class JavaServiceCaller implements IServiceCaller {

    @Override
    public TelbetixDataStructureDTO callFunizedProgram(String serviceName, Fun fun, ExecutionContext executionContext) throws KokosException {
        Map<String, Value> entry = new LinkedHashMap<>();
        SplServiceCaller.createProgramEntry(fun).forEach((name, value) -> entry.put(name, new StringValue(value == null ? "" : value.toString(), false)));
        new JavaProgramCaller(KokosPolyglotConfiguration.JAVA_SERVICE_PACKAGE).callProgram(serviceName, entry, executionContext);
        return new DTOConverter().getServiceAnswer(executionContext.getOutputStream().toString(), fun);
    }
}
