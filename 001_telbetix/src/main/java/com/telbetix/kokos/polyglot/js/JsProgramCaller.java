/*
 * Runs a script file under the Nashorn engine, looked up in the JS source paths configured for the
 * user's environment. callProgram turns every parameter into text and hands the map to run, which
 * binds it as params. Afterwards callProgram builds its result from that same map, so entries the
 * script adds or overwrites come back as StringValues. A new engine and new bindings are created
 * on every run, so no script state carries over from one call to the next.
 */
package com.telbetix.kokos.polyglot.js;

import com.telbetix.kokos.exception.KokosException;
import com.telbetix.kokos.polyglot.ExecutionContext;
import com.telbetix.kokos.polyglot.IProgramCaller;
import com.telbetix.kokos.polyglot.config.KokosPolyglotConfiguration;
import com.telbetix.kokos.util.SourceManager;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Value;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

/**
 * Runs js/NAME.js of the libraries. The script sees its parameters as the map "params" (name to text; it may put
 * its outputs there) and the execution context as "context"; the parameters after the run are its result.
 */
public class JsProgramCaller implements IProgramCaller {

    @Override
    public Map<String, Value> callProgram(String programName, Map<String, Value> parameters, ExecutionContext context) throws KokosException {
        Map<String, String> params = new LinkedHashMap<>();
        // A LinkedHashMap keeps the input order and can be changed by the script.
        parameters.forEach((name, value) -> params.put(name, value.asString().getValue()));
        run(programName, params, context);
        Map<String, Value> result = new LinkedHashMap<>();
        // The map is read after the run, so values the script wrote into it are what comes back.
        params.forEach((name, value) -> result.put(name, new StringValue(value, false)));
        return result;
    }

    /**
     * Returns the value of the script's last statement.
     */
    static Object run(String programName, Map<String, ?> params, ExecutionContext context) throws KokosException {
        File source = SourceManager.get(KokosPolyglotConfiguration.getInstance(context.getUser().getEnvironment()).getJsSourcePaths(context.getUser()), programName, ".js");
        // A null from SourceManager.get means none of the paths held NAME.js.
        if (source == null) {
            throw new KokosException("JS program " + programName + " not found");
        }
        ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
        Bindings bindings = engine.createBindings();
        bindings.put("params", params);
        bindings.put("context", context);
        // try-with-resources closes the reader even when eval throws.
        try (Reader reader = Files.newBufferedReader(source.toPath())) {
            return engine.eval(reader, bindings);
        } catch (IOException | ScriptException e) {
            throw new KokosException("Failed to call " + programName, e);
        }
    }
}
