package com.telbetix.jardis.jariko.lsp.handler;

import com.telbetix.jardis.core.lsp.handler.Context;
import com.telbetix.jardis.jariko.dap.handler.JarikoDebugeeContext;
import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.execution.ErrorEvent;
import com.telbetix.rpgparser.execution.JarikoCallback;
import com.telbetix.rpgparser.execution.MainExecutionContext;
import com.telbetix.rpgparser.interpreter.RpgProgram;
import com.telbetix.rpgparser.jvminterop.JavaSystemInterface;
import com.telbetix.rpgparser.parsing.ast.CompilationUnit;
import com.telbetix.rpgparser.parsing.facade.CopyBlock;
import com.telbetix.rpgparser.parsing.facade.CopyBlocks;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kotlin.Unit;

/**
 * Loads a program source with the interpreter, through the program finders of the session. A copy
 * the client holds open is read as it is being edited.
 */
class JarikoCompiler {

	private final Context context;

	JarikoCompiler(Context context) {
		this.context = context;
	}

	/**
	 * Every error goes to errors. Then copyBlocks gets the copies the program includes and, when
	 * the program has no error, compilationUnit gets what was loaded.
	 */
	void checkSyntax(String text, Consumer<CopyBlocks> copyBlocks, Consumer<ErrorEvent> errors, Consumer<CompilationUnit> compilationUnit) {
		JarikoDebugeeContext jarikoDebugeeContext = JarikoLspHandler.getJarikoDebugeeContext(context);
		OpenedDocuments openedDocuments = JarikoLspHandler.getOpenedDocuments(context);
		List<CopyBlock> included = new ArrayList<>();
		JarikoCallback callback = new JarikoCallback();
		callback.setOnError(errorEvent -> {
			errors.accept(errorEvent);
			return Unit.INSTANCE;
		});
		callback.setBeforeCopyInclusion((copyId, source) -> {
			// A failed load gives no compilation unit, so the copies the program names, found or
			// not, are kept here; their lines are not known.
			included.add(new CopyBlock(copyId, 0, 0, null));
			if (source == null) {
				return null;
			}
			Path path = jarikoDebugeeContext.getSourcePathSupplier().apply(copyId.toString());
			EditingDocument editing = path == null ? null : openedDocuments.getDocument(path.toUri().toString());
			return editing == null ? source : editing.getSource().toString();
		});
		Configuration configuration = new Configuration();
		configuration.setJarikoCallback(callback);
		configuration.setReloadConfig(jarikoDebugeeContext.getConfiguration().getReloadConfig());
		configuration.getOptions().setDebuggingInformation(true);
		JavaSystemInterface systemInterface = new JavaSystemInterface(configuration);
		systemInterface.getRpgSystem().addProgramFinders(jarikoDebugeeContext.getProgramFinders());
		CompilationUnit loaded;
		try {
			loaded = MainExecutionContext.INSTANCE.execute(configuration, systemInterface,
					executionContext -> RpgProgram.fromInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "").getCu());
		} catch (RuntimeException e) {
			copyBlocks.accept(new CopyBlocks(included));
			return;
		}
		copyBlocks.accept(loaded.getCopyBlocks());
		compilationUnit.accept(loaded);
	}
}
