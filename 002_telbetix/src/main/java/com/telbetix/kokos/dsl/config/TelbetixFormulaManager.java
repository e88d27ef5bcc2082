/*
 * Variable manager that passes entity and cache lookups to the configured callback and also
 * rewrites formula tokens inside a line. resolveFormulae splits the line into tokens and keeps
 * those containing % or ;. FormulaUtilImpl resolves the kept tokens, and each result is put back
 * into the line, all inside a tracing span.
 */
package com.telbetix.kokos.dsl.config;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.rpgle.util.FormulaUtilImpl;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.variable.ITelbetixVariableManager;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

public class TelbetixFormulaManager extends ITelbetixVariableManager {

	public static final String SIMPLE_FORMULA_PATTERN = ".*[%;].*";

	public TelbetixFormulaManager(Fun fun, ExecutionContext context) {
		super(fun,context);
	}

	@Override
	public Map<String, String> resolveFromEntityOav(ExecutionContext context, String type, String parameter, String code, String oavId) throws Exception {
		return KokosScpConfiguration.getInstance().getVariableCallback().resolveFromEntityOav(context, type, parameter, code, oavId);
	}

	@Override
	public String resolveFromCache(ExecutionContext context, String variableName) throws Exception {
		return KokosScpConfiguration.getInstance().getVariableCallback().resolveFromCache(context, variableName);
	}

	public String resolveFormulae(String line, ExecutionContext context) {

		TelbetixSpan formulaeSpan = new TelbetixSpan().startSpan("Formulae Resolution in Interpreter");

		// For SET X = "a%b" (c;d) the split gives SET, X, "a%b" and c;d; the quotes are stripped,
		// and only a%b and c;d are kept.
		List<String> listToSolve = tokenizeString(line).stream().filter(this::isValidFormula).toList();

		final Map<String, String> resolvedFormulae = new FormulaUtilImpl().resolveFormulae(listToSolve, context);

		if (resolvedFormulae != null && !resolvedFormulae.isEmpty()) {
			for (var entry : resolvedFormulae.entrySet()) {
				String key = entry.getKey();
				String value = Optional.ofNullable(entry.getValue()).orElse("");
				// String.replace is literal and hits every occurrence of the key; a null resolved
				// value deletes the token from the line.
				line = line.replace(key, value);
			}
		}

		formulaeSpan.endSpan();
		return line;

	}

	private boolean isValidFormula(String input) {

		return Pattern.matches(SIMPLE_FORMULA_PATTERN, input);

	}

	private List<String> tokenizeString(String inputString) {
		// A run of spaces, equals signs and parentheses counts as one separator. A leading
		// separator yields an empty first token, which the formula filter then drops.
		String regex = "[ =()]+";
		Pattern pattern = Pattern.compile(regex);
		String[] tokensArray = pattern.split(inputString);

		return Arrays.stream(tokensArray)
				.map(token -> token.replaceAll("^\"|\"$", "")) 
				.toList();
	}

}
