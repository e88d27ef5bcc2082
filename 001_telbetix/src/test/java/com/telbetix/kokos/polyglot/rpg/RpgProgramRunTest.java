/*
 * Runs the RPG programs of ../examples/rpg with `RunnerKt.getProgram(...).singleCall(...)` and
 * checks three things: what they display, the callback events and the errors. The system
 * interface's display hook fills `displayed`, and `callback()` fills `events` and `errors`.
 * `runHello` starts HELLO with NAME "Kokos" and TOTAL 5, and `helloEvents` builds the event list
 * such a run must produce. The tests vary how programs are found or answered: from source, from a
 * compiled binary, through a call handler, as a Java class, under a debugger hook, and with a
 * memory slice store across two runs.
 */
package com.telbetix.kokos.polyglot.rpg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telbetix.rpgparser.execution.CallProgramHandler;
import com.telbetix.rpgparser.execution.CommandLineParms;
import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.execution.ErrorEvent;
import com.telbetix.rpgparser.execution.ErrorEventSource;
import com.telbetix.rpgparser.execution.JarikoCallback;
import com.telbetix.rpgparser.execution.Options;
import com.telbetix.rpgparser.execution.RunnerKt;
import com.telbetix.rpgparser.interpreter.IMemorySliceStorage;
import com.telbetix.rpgparser.interpreter.ISymbolTable;
import com.telbetix.rpgparser.interpreter.IntValue;
import com.telbetix.rpgparser.interpreter.InterpreterCore;
import com.telbetix.rpgparser.interpreter.MemorySliceId;
import com.telbetix.rpgparser.interpreter.RpgProgram;
import com.telbetix.rpgparser.interpreter.StringValue;
import com.telbetix.rpgparser.interpreter.Value;
import com.telbetix.rpgparser.interpreter.serialization.ValueSerializer;
import com.telbetix.rpgparser.jvminterop.JavaSystemInterface;
import com.telbetix.rpgparser.parsing.ast.SourceProgram;
import com.telbetix.rpgparser.parsing.facade.Copy;
import com.telbetix.rpgparser.parsing.facade.CopyBlock;
import com.telbetix.rpgparser.parsing.facade.CopyId;
import com.telbetix.rpgparser.parsing.facade.SourceReference;
import com.telbetix.rpgparser.parsing.facade.SourceReferenceType;
import com.telbetix.rpgparser.rpginterop.DirRpgProgramFinder;
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;
import com.telbetix.rpgparser.utils.Format;
import com.telbetix.rpgparser.utils.RpgcompilerKt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Pair;
import kotlin.Unit;

import org.junit.jupiter.api.Test;

/**
 * Runs the programs of examples/rpg the way the callers do: RunnerKt.getProgram(...).singleCall(...).
 */
class RpgProgramRunTest {

    /**
     * The path is relative to the working directory, so the tests must run from the module folder.
     */
    private static final File RPG = new File("../examples/rpg");
    /**
     * The copy id as its `toString` renders it: library and member separated by a comma.
     */
    private static final String COPY = "QILEGEN,HELLOCP";

    /**
     * JUnit makes a new instance for each test method by default, so these lists start empty in
     * every test.
     */
    private final List<String> displayed = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private final List<ErrorEvent> errors = new ArrayList<>();
    /**
     * One system interface serves every run in a test, so a Java interop package added to it stays
     * for the later runs of that test.
     */
    private final JavaSystemInterface systemInterface = new JavaSystemInterface();

    RpgProgramRunTest() {
        // Records each displayed message and ignores the second argument; the hooks are Kotlin
        // functions, so they return `Unit.INSTANCE`.
        systemInterface.setOnDisplay((message, out) -> {
            displayed.add(message);
            return Unit.INSTANCE;
        });
    }

    private JarikoCallback callback() {
        JarikoCallback callback = new JarikoCallback();
        callback.setOnEnterPgm((name, symbolTable) -> add("enter " + name));
        callback.setOnExitPgm((name, symbolTable, error) -> add("exit " + name + (error == null ? "" : " with error")));
        callback.setOnEnterCopy(copyId -> add("enterCopy " + copyId));
        callback.setOnExitCopy(copyId -> add("exitCopy " + copyId));
        callback.setOnEnterStatement((line, reference) -> reference.getSourceReferenceType() == SourceReferenceType.Copy
                ? add(reference.getSourceId() + ":" + reference.getRelativeLine() + " at " + line) : Unit.INSTANCE);
        callback.setOnError(errorEvent -> {
            errors.add(errorEvent);
            return Unit.INSTANCE;
        });
        return callback;
    }

    /**
     * Returns `Unit` so it can be the direct result of the hook lambdas above.
     */
    private Unit add(String event) {
        events.add(event);
        return Unit.INSTANCE;
    }

    /**
     * Each call makes a new configuration with a new callback, so a test may replace single hooks
     * on it without affecting other runs.
     */
    private Configuration configuration() {
        Configuration configuration = new Configuration();
        configuration.setJarikoCallback(callback());
        return configuration;
    }

    private CommandLineParms runHello(RpgProgramFinder finder, Configuration configuration) {
        Map<String, Value> entry = new HashMap<>();
        entry.put("NAME", new StringValue("Kokos", false));
        entry.put("TOTAL", new IntValue(5));
        // The program is looked up afresh on every call, using only the finder given.
        return RunnerKt.getProgram("HELLO", systemInterface, List.of(finder)).singleCall(entry, configuration);
    }

    private static List<String> helloEvents(String... called) {
        List<String> expected = new ArrayList<>(List.of("enter HELLO"));
        for (int i = 0; i < 3; i++) {
            expected.addAll(List.of("enterCopy " + COPY, COPY + ":2 at 32", "exitCopy " + COPY));
        }
        expected.addAll(List.of(called));
        expected.add("exit HELLO");
        return expected;
    }

    @Test
    void runsAProgramWithItsCopyAndAnotherProgram() {
        CommandLineParms result = runHello(new DirRpgProgramFinder(RPG), configuration());
        // TOTAL = 5 + 2 + 4 + 6 in the copy's subroutine, then SUMPGM adds 100 into RESVALUE.
        assertEquals(List.of("Hello Kokos", "17", "1", "BIG   00117"), displayed);
        assertEquals("Kokos", result.getNamedParams().get("NAME").asString().getValue().trim());
        // After the call, the named parameters hold the values the program left in them, so TOTAL
        // reads back as 17.
        assertEquals(new IntValue(17), result.getNamedParams().get("TOTAL"));
        assertEquals(helloEvents("enter SUMPGM", "exit SUMPGM"), events);
        assertEquals(List.of(), errors);
    }

    @Test
    void aCompiledProgramRunsLikeItsSource() throws Exception {
        Configuration configuration = configuration();
        configuration.getOptions().setDebuggingInformation(true);
        AtomicReference<RpgProgram> loaded = new AtomicReference<>();
        RpgProgramFinder sources = new DirRpgProgramFinder(RPG);
        // Compiles each requested source to BIN in memory and loads it from those bytes. Copies
        // are resolved at compile time through the source finder, and the run still produces the
        // copy events, so this finder returns null from `findCopy`.
        RpgProgramFinder compiled = new RpgProgramFinder() {
            @Override
            public RpgProgram findRpgProgram(String name) {
                ByteArrayOutputStream bin = new ByteArrayOutputStream();
                try (InputStream in = new FileInputStream(new File(RPG, name + ".rpgle"))) {
                    RpgcompilerKt.compile(in, bin, Format.BIN, false, List.of(sources), new Configuration());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                RpgProgram program = RpgProgram.Companion.fromInputStream(new ByteArrayInputStream(bin.toByteArray()), name, SourceProgram.BINARY);
                // `compareAndSet` keeps only the first program loaded, which is HELLO, because
                // SUMPGM is looked up only when HELLO calls it.
                loaded.compareAndSet(null, program);
                return program;
            }

            @Override
            public Copy findCopy(CopyId copyId) {
                return null;
            }
        };
        runHello(compiled, configuration);
        assertEquals(List.of("Hello Kokos", "17", "1", "BIG   00117"), displayed);
        assertEquals(helloEvents("enter SUMPGM", "exit SUMPGM"), events);
        Pair<Integer, CopyBlock> copyLine = Objects.requireNonNull(loaded.get().getCu().getCopyBlocks()).relativeLine(32);
        assertEquals(2, copyLine.getFirst());
        assertEquals(COPY, copyLine.getSecond().getCopyId().toString());
    }

    @Test
    void aCallGoesToTheCallProgramHandlerFirst() {
        Configuration configuration = configuration();
        // The handler answers SUMPGM itself with TOTAL, COUNT and 7, and returns null for any
        // other name. No SUMPGM program is entered, so only HELLO's events appear.
        configuration.getOptions().setCallProgramHandler(new CallProgramHandler((name, si, params) ->
                name.equals("SUMPGM") ? List.of(params.get("TOTAL"), params.get("COUNT"), new IntValue(7)) : null));
        runHello(new DirRpgProgramFinder(RPG), configuration);
        assertEquals(List.of("Hello Kokos", "17", "SMALL 00007"), displayed);
        assertEquals(helloEvents(), events);
    }

    @Test
    void aCallReachesAJavaProgramOnlyInTheInteropPackages() {
        // Finds only HELLO, so SUMPGM cannot be resolved as an RPG program.
        RpgProgramFinder helloOnly = new DirRpgProgramFinder(RPG) {
            @Override
            public RpgProgram findRpgProgram(String name) {
                return name.equals("HELLO") ? super.findRpgProgram(name) : null;
            }
        };
        assertThrows(RuntimeException.class, () -> runHello(helloOnly, configuration()));
        assertEquals(1, errors.size());
        assertEquals(ErrorEventSource.Interpreter, errors.get(0).getErrorEventSource());
        SourceReference call = errors.get(0).getSourceReference();
        assertEquals(List.of(SourceReferenceType.Program, "HELLO", 19), List.of(call.getSourceReferenceType(), call.getSourceId(), call.getRelativeLine()));
        assertEquals("exit HELLO with error", events.get(events.size() - 1));

        // Only `displayed` is cleared; `events` and `errors` keep what the failed run left.
        displayed.clear();
        // With this package added, the call reaches the Java class SUMPGM, whose third output is
        // the product of its first two, shown as "BIG   01700".
        systemInterface.addJavaInteropPackage(getClass().getPackageName() + ".interop");
        runHello(helloOnly, configuration());
        assertEquals(List.of("Hello Kokos", "17", "BIG   01700"), displayed);
    }

    @Test
    void theDebuggerAssignsVariablesFromText() {
        Configuration configuration = configuration();
        // The hooks are lambdas, so the interpreter core and symbol table are handed out through
        // these holders.
        AtomicReference<InterpreterCore> core = new AtomicReference<>();
        AtomicReference<ISymbolTable> symbols = new AtomicReference<>();
        configuration.getJarikoCallback().setOnInterpreterCreation(interpreterCore -> {
            core.set(interpreterCore);
            return Unit.INSTANCE;
        });
        configuration.getJarikoCallback().setOnEnterPgm((name, symbolTable) -> {
            // Keeps the first table entered, HELLO's, so SUMPGM's entry does not replace it.
            symbols.compareAndSet(null, symbolTable);
            return Unit.INSTANCE;
        });
        configuration.getJarikoCallback().setOnEnterStatement((line, reference) -> {
            if (reference.getSourceId().equals("HELLO") && reference.getRelativeLine() == 11) {
                core.get().assign(symbols.get().dataDefinitionByName("NAME"), new StringValue("Mario", true));
            } else if (reference.getSourceId().equals("HELLO") && reference.getRelativeLine() == 28) {
                assertEquals("42", core.get().assign(symbols.get().dataDefinitionByName("RESVALUE"), new StringValue("42", true)).render());
            }
            return Unit.INSTANCE;
        });
        runHello(new DirRpgProgramFinder(RPG), configuration);
        assertEquals(List.of("Hello Mario", "17", "1", "BIG   00042"), displayed);
    }

    /** Keeps slices as text, the way a shared store does. */
    private static class TextStorage implements IMemorySliceStorage {
        /**
         * Each slice id maps variable names to the encoder's text form of their values.
         */
        final Map<MemorySliceId, Map<String, String>> slices = new HashMap<>();
        /**
         * Counts `open` calls; the test expects one per run.
         */
        int opened;

        @Override
        public void open() {
            opened++;
        }

        @Override
        public Map<String, Value> load(MemorySliceId memorySliceId) {
            // An id never stored loads as an empty map.
            Map<String, Value> values = new HashMap<>();
            slices.getOrDefault(memorySliceId, Map.of()).forEach((name, text) -> values.put(name, ValueSerializer.decode(text)));
            return values;
        }

        @Override
        public void beginTrans() {
        }

        @Override
        public void store(MemorySliceId memorySliceId, Map<String, ? extends Value> values) {
            // Each store replaces the whole slice for that id rather than merging into it.
            Map<String, String> texts = new HashMap<>();
            values.forEach((name, value) -> texts.put(name, ValueSerializer.encode(value)));
            slices.put(memorySliceId, texts);
        }

        @Override
        public void commitTrans() {
        }

        @Override
        public void rollbackTrans() {
        }

        @Override
        public void close() {
        }
    }

    @Test
    void aProgramReturningWithoutLrKeepsItsMemoryBetweenRuns() {
        TextStorage storage = new TextStorage();
        // "TEST" becomes the first part of every slice id, as the lookups below show.
        Configuration configuration = new Configuration(storage, callback(), null, null, "TEST", new Options());
        runHello(new DirRpgProgramFinder(RPG), configuration);
        // The second run passes only TOTAL, so NAME is left to the program's own initial value.
        RunnerKt.getProgram("HELLO", systemInterface, List.of(new DirRpgProgramFinder(RPG))).singleCall(Map.of("TOTAL", new IntValue(5)), configuration);
        // SUMPGM returns without LR and counts its calls; HELLO sets LR, so its NAME starts again from INZ.
        assertEquals(List.of("Hello Kokos", "17", "1", "BIG   00117", "Hello World", "17", "2", "BIG   00117"), displayed);
        assertEquals(2, storage.opened);
        // SUMPGM's slice holds A=17, B=100 and C=117 in the encoder's text form.
        assertEquals(Map.of("A", "I:17", "B", "I:100", "C", "I:117"), Map.of("A", storage.slices.get(new MemorySliceId("TEST", "SUMPGM")).get("A"),
                "B", storage.slices.get(new MemorySliceId("TEST", "SUMPGM")).get("B"), "C", storage.slices.get(new MemorySliceId("TEST", "SUMPGM")).get("C")));
    }
}
