package com.telbetix.jardis.jariko.dap.handler;

import com.telbetix.jardis.core.dap.model.Source;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.dap.model.DebuggingCopyStatementsHolder;
import com.telbetix.jardis.jariko.dap.model.DebuggingProgram;
import com.telbetix.jardis.jariko.dap.model.DebuggingSource;
import com.telbetix.rpgparser.execution.MainExecutionContext;
import com.telbetix.rpgparser.interpreter.RpgProgram;
import com.telbetix.rpgparser.parsing.ast.CompilationUnit;
import com.telbetix.rpgparser.parsing.facade.SourceReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * The sources a debugging session has met, by name and by id: programs are loaded through the
 * interpreter's program finders, and each copy name has one statements holder shared by the
 * programs that include it.
 */
public class DebuggingSourcesMgr {

	private final JarikoDebugeeContext jarikoDebugeeContext;
	private final Function<String, Source> sourceSupplier;
	private final AtomicInteger uniqueReferenceIdProvider = new AtomicInteger();
	private final Map<String, DebuggingSource> sourcesByName = new HashMap<>();
	private final Map<Integer, DebuggingSource> sourcesById = new HashMap<>();
	private final Map<String, CompilationUnit> compilationUnits = new HashMap<>();
	private final Map<String, List<SourceReference>> copyStatements = new HashMap<>();

	public DebuggingSourcesMgr(JarikoDebugeeContext jarikoDebugeeContext, Function<String, Source> sourceSupplier) {
		this.jarikoDebugeeContext = jarikoDebugeeContext;
		this.sourceSupplier = sourceSupplier;
	}

	/**
	 * @param name a program name, or a copy name as "FILE,MEMBER"
	 */
	public synchronized DebuggingSource getDebuggingSource(String name) {
		DebuggingSource debuggingSource = sourcesByName.get(name);
		if (debuggingSource == null) {
			debuggingSource = name.contains(",") ? getCopyStatementsHolder(name)
					: new DebuggingProgram(sourceSupplier.apply(name), name, uniqueReferenceIdProvider::incrementAndGet,
							jarikoDebugeeContext.getJavaSystemInterface(), this::getCompilationUnit, sourceSupplier,
							copy -> {
								DebuggingCopyStatementsHolder holder = getCopyStatementsHolder(copy.getName());
								List<SourceReference> statements = copyStatements.computeIfAbsent(copy.getName(), key -> new ArrayList<>());
								statements.addAll(copy.getParentProgram().getStatements());
								holder.setStatements(statements);
								copy.setStatementsHolder(holder);
								register(copy);
							});
			register(debuggingSource);
		}
		return debuggingSource;
	}

	public synchronized DebuggingSource getDebuggingSource(int uniqueReferenceId) {
		return sourcesById.get(uniqueReferenceId);
	}

	/**
	 * The source of the path the client names.
	 */
	public DebuggingSource getDebuggingSource(Source clientSource) {
		String path = clientSource.getPath();
		return getDebuggingSource(JarikoUtils.isCopy(path) ? JarikoUtils.extractCopyName(path) : JarikoUtils.extractProgramName(path));
	}

	public Function<String, Source> getSourceSupplier() {
		return sourceSupplier;
	}

	/**
	 * The holder of a copy stops on the statements of every program met that includes it.
	 */
	private DebuggingCopyStatementsHolder getCopyStatementsHolder(String copyName) {
		DebuggingCopyStatementsHolder holder = (DebuggingCopyStatementsHolder) sourcesByName.get(copyName);
		if (holder == null) {
			holder = new DebuggingCopyStatementsHolder(sourceSupplier.apply(copyName), copyName, uniqueReferenceIdProvider::incrementAndGet);
			register(holder);
		}
		return holder;
	}

	private void register(DebuggingSource debuggingSource) {
		sourcesByName.putIfAbsent(debuggingSource.getName(), debuggingSource);
		sourcesById.put(debuggingSource.getUniqueReferenceId(), debuggingSource);
	}

	/**
	 * Loaded with the context's configuration, which keeps the debugging information, or during a
	 * run with the run's own.
	 */
	private CompilationUnit getCompilationUnit(String programName) {
		return compilationUnits.computeIfAbsent(programName, name -> MainExecutionContext.INSTANCE.execute(jarikoDebugeeContext.getConfiguration(),
				jarikoDebugeeContext.getJavaSystemInterface(), context -> {
					RpgProgram program = jarikoDebugeeContext.getJavaSystemInterface().getRpgSystem().getProgram(name);
					return Objects.requireNonNull(program, "Program " + name + " not found").getCu();
				}));
	}
}
