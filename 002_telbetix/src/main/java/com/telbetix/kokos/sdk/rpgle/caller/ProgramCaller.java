/*
 * Resolves a program name to one of three executors and runs it with a parameter map. A name
 * registered to another micro executor is called remotely; otherwise a KokosProgram class found
 * under the program package runs; if neither applies, a fallback supplier runs, which by default
 * interprets the RPGLE source. The caller also carries the state its programs share: the fun,
 * execution context, output stream, printer, JaxContext, EXFMT callback and DSPF configuration.
 * Java program instances are cached per caller by name, so repeated calls reuse one instance.
 */
package com.telbetix.kokos.sdk.rpgle.caller;

import com.telbetix.dspfparser.linesclassifier.DSPFRecord;
import com.telbetix.kokos.sdk.caller.MicroExecutorServiceCaller;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ApiVersion;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.Registry;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;
import com.telbetix.kokos.sdk.rpgle.JarikoCaller;
import com.telbetix.kokos.sdk.rpgle.util.RpgProgramHelper;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinterManager;
import com.telbetix.rpgparser.execution.DspfConfig;
import com.telbetix.rpgparser.interpreter.OnExfmtResponse;
import com.telbetix.rpgparser.interpreter.RuntimeInterpreterSnapshot;
import com.telbetix.rpgparser.interpreter.SystemInterface;
import com.telbetix.rpgparser.interpreter.Value;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import kotlin.jvm.functions.Function2;

public class ProgramCaller {

	/**
	 * Package searched for Java program classes until changeProgramPackage replaces it.
	 */
	public static final String DEFAULT_PROGRAM_PACKAGE = "com.telbetix.kokos.program";

	private String programPackage;
	/**
	 * Filled only on first load of a name and never cleared here, so a program's fields persist
	 * across calls made through the same caller.
	 */
	private final Map<String, KokosProgram> programSessionCache;
	private final TelbetixDataStructurePrinter printer;
	/**
	 * May be null; getRpgProgramHelper then builds one once from a debug context and keeps it.
	 */
	private SystemInterface systemInterface;
	private final JaxContext jaxContext;

	private Fun fun;
	private final ExecutionContext context;
	private final OutputStream out;

	private Function2<DSPFRecord, RuntimeInterpreterSnapshot, OnExfmtResponse> onExfmt = null; // Callback invoked on EXFMT
	private DspfConfig dspfConfig = null; // DSPF configuration file parameters

	/**
	 * The version and coreResponse flag only select the printer; the shorter constructors use V2
	 * and false.
	 */
	public ProgramCaller(Fun fun, ExecutionContext context, OutputStream out, SystemInterface systemInterface, ApiVersion version, Boolean coreResponse) {
		printer = TelbetixDataStructurePrinterManager.createPrinter(coreResponse, version);
		programPackage = DEFAULT_PROGRAM_PACKAGE;
		this.systemInterface = systemInterface;
		this.fun = fun;
		this.context = context;
		this.out = out;
		jaxContext = new JaxContext();
		programSessionCache = new HashMap<>();
	}

	public ProgramCaller(Fun fun, ExecutionContext context, OutputStream out, SystemInterface systemInterface) {
		this(fun, context, out, systemInterface, ApiVersion.V2, false);
	}

	public ProgramCaller(Fun fun, ExecutionContext context, OutputStream out) {
		this(fun, context, out, null, ApiVersion.V2, false);
	}
	
	/**
	 * The supplier is required even when the program resolves elsewhere, since the null check runs
	 * first.
	 */
	public LinkedHashMap<String, Value> call(String programName, LinkedHashMap<String, Value> programParams, Supplier<LinkedHashMap<String, Value>> onNotFoundDopedProgram) throws Exception {
		Objects.requireNonNull(onNotFoundDopedProgram, "onNotFoundDopedProgram cannot be null");

		Registry registry = getExecutionContext().getApp().getRegistry();

		// An alias only changes the service on the current fun; the lookups below still use the
		// original program name. An alias key mapped to null throws.
		if (registry.getAliases().containsKey(programName)) {
			String serviceName = registry.getAliases().get(programName);
			if (serviceName == null) {
				throw new Exception("Mapping between alias (" + programName + ") and service not exist");
			}
			fun.setService(serviceName);
		}

		String handler = registry.getServices().get(programName);
		// A handler naming a different micro executor sends the call there as an EXB fun with the
		// parameters serialized into INPUT. A handler equal to this executor's id, or no handler,
		// runs the program locally.
		if (handler != null && !handler.equals(MicroExecutorBaseConfiguration.getInstance().getMicroExecutorId())) {
			Fun newFun = new Fun();
			newFun.setComponent("EXB");
			newFun.setService(programName);
			newFun.setFunction("");
			String input = RpgProgramHelper.buildFunInputFromEntry(programParams);
			newFun.setINPUT(input);

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			new MicroExecutorServiceCaller().dispatch(handler, newFun, getExecutionContext(), stream);
			// The remote reply is read as a data table and mapped back to named parameters through
			// this program's entry layout.
			TelbetixDataTable response = ObjectMapperWrapper.getReader().readValue(stream.toByteArray(), TelbetixDataTable.class);
			RpgProgramHelper.ProgramEntry entry = getRpgProgramHelper(programName).newProgramEntry();
			return entry.getParamsFromTelbetixTable(response);
		}else{
			try {
				if (programSessionCache.containsKey(programName)) {
					KokosProgram instance = programSessionCache.get(programName);
					// Stateful programs go through executeWithCache so their session values are
					// loaded before the run and stored after it.
					if (instance instanceof KokosStatefulProgram) {
						return ((KokosStatefulProgram) instance).executeWithCache(programParams, this, programName);
					} else {
						return instance.execute(programParams, this);
					}
				} else {
					// The RPG program alias table maps the name to a class simple name; e.g. PGM1
					// with no alias loads programPackage + ".PGM1".
					String concreteProgram = context.getApp().getRegistry().getRpgProgramsAliases().getOrDefault(programName, programName);
					Class<? extends KokosProgram> program = (Class<? extends KokosProgram>)Class.forName(programPackage + "." + concreteProgram);
					KokosProgram programInstance = program.getDeclaredConstructor().newInstance();
					// Cached before the first run, so the same instance is reused even if that run
					// throws.
					programSessionCache.put(programName, programInstance);
					if (programInstance instanceof KokosStatefulProgram) {
						return ((KokosStatefulProgram) programInstance).executeWithCache(programParams, this, programName);
					} else {
						return programInstance.execute(programParams, this);
					}
				}
			} catch (ClassNotFoundException e) {
				// Only a missing class reaches the fallback; other reflection failures, such as a
				// class without a no-argument constructor, propagate.
				return onNotFoundDopedProgram.get();
			}
		}
	}
	
	/**
	 * Falls back to interpreting the program as RPGLE with this caller's state. Checked exceptions
	 * from that path are wrapped in RuntimeException because a Supplier cannot throw them.
	 */
	public LinkedHashMap<String, Value> call(String programName, LinkedHashMap<String, Value> programParams) throws Exception {
		return call(programName, programParams,
				() -> {
					try {
						RpgleProgramCaller caller = new RpgleProgramCaller(this);
						return caller.dispatch(programName, programParams);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				});
	}
	
	/**
	 * Builds a new helper on every call but creates the system interface at most once per caller.
	 */
	public RpgProgramHelper getRpgProgramHelper(String programName) {
		if (systemInterface == null) {
			systemInterface = JarikoCaller.createJarikoDebugeeContext(this).getJavaSystemInterface();
		}

		return new RpgProgramHelper(systemInterface, programName);
	}

	public Fun getFun() {
		return fun;
	}

	public void setFun(Fun fun) { this.fun = fun; }

	public ExecutionContext getExecutionContext() {
		return context;
	}
	
	public OutputStream getOut() {
		return out;
	}

	/**
	 * Affects only names not yet cached; instances already cached keep their original class.
	 */
	public void changeProgramPackage(String programPackage) {
		this.programPackage = programPackage;
	}

	public TelbetixDataStructurePrinter getTelbetixDataStructurePrinter() {
		return printer;
	}

	public JaxContext getJaxContext() {
		return this.jaxContext;
	}

	public Function2<DSPFRecord, RuntimeInterpreterSnapshot, OnExfmtResponse> getOnExfmt() {
		return onExfmt;
	}

	public void setOnExfmt(Function2<DSPFRecord, RuntimeInterpreterSnapshot, OnExfmtResponse> onExfmt) {
		this.onExfmt = onExfmt;
	}

	public DspfConfig getDspfConfig() {
		return dspfConfig;
	}

	public void setDspfConfig(DspfConfig dspfConfig) {
		this.dspfConfig = dspfConfig;
	}
}
