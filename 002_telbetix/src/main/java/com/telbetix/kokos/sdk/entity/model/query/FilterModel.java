/*
 * Converts between FilterModel objects and a text filter syntax. Each object holds an attribute
 * key (oav), an operator, a value and a logical operator. parse splits the text on ";", reads each
 * piece with the OAV(...) OPE(...) VAL(...) pattern and builds one AND filter per match.
 * toFunSyntax writes each filter back in the same shape, joins them with ";" and wraps the result
 * in FILTER(...).
 */
package com.telbetix.kokos.sdk.entity.model.query;

import com.telbetix.kokos.sdk.entity.model.query.enums.LogicalOperator;
import com.telbetix.kokos.sdk.entity.model.query.enums.Operator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilterModel {

	private String oav;
	private Operator operator;
	/**
	 * Filters built by parse hold the value as the raw String taken from VAL(...), and toFunSyntax
	 * writes it back through its toString form.
	 */
	private Object value;
	private LogicalOperator logicalOperator;

	public static final String FILTER = "FILTER";
	// Matches OAV(...) OPE(...) VAL(...) separated by whitespace
	private static final String FILTER_CONDITION_EXPRESSION = "OAV\\(([^)]+)\\)\\s+OPE\\(([^)]+)\\)\\s+VAL\\(([^)]+)\\)";
	
	// Format constants
	private static final String FILTER_CONDITION_SCHEMA = "OAV(%s) OPE(%s) VAL(%s)";
	private static final String FILTER_CONDITION_DELIMITER = ";";

	public FilterModel(String oav, Operator operator, Object value, LogicalOperator logicalOperator) {
		this.oav = oav;
		this.operator = operator;
		this.value = value;
		this.logicalOperator = logicalOperator;
	}

	/**
	 * Filters made with this constructor always get the logical operator AND.
	 */
	public FilterModel(String oav, Operator operator, Object value) {
		this.oav = oav;
		this.operator = operator;
		this.value = value;
		this.logicalOperator = LogicalOperator.AND;
	}
	
	public static List<FilterModel> parse(String fun) throws Exception {
		// Null or empty text gives null, not an empty list, so callers must check for null.
		if (fun == null || fun.isEmpty()) {
			return null;
		}
		
		List<FilterModel> filters = new ArrayList<>();
		// Each capture group stops at the first ")", so a value that contains ")" is cut at that
		// character. The closing bracket of a FILTER(...) wrapper falls outside the groups.
		Pattern pattern = Pattern.compile(FILTER_CONDITION_EXPRESSION);
		
		// Handle multiple conditions separated by semicolon; non-matching conditions are skipped
		String[] conditions = fun.split(FILTER_CONDITION_DELIMITER);
		
		for (String condition : conditions) {
			Matcher matcher = pattern.matcher(condition.trim());
			
			// find() searches inside each piece, so text before the match, such as "FILTER(", is
			// ignored. For example, "FILTER(OAV(age) OPE(gt) VAL(30);OAV(name) OPE(eq) VAL(x))"
			// gives two filters.
			if (matcher.find()) {
				String oav = matcher.group(1);
				String opeStr = matcher.group(2);
				String val = matcher.group(3);
				Operator operator = Operator.get(opeStr);
				FilterModel filter = new FilterModel(oav, operator, val, LogicalOperator.AND);
				filters.add(filter);
			}
		}
		
		return filters;
	}
	
	public static String toFunSyntax(List<FilterModel> filterConditions) {
		if (filterConditions == null || filterConditions.isEmpty()) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append(FILTER).append("(");

		List<String> conditions = new ArrayList<>();
		// The operator is written as its raw value. The logical operator is never written, so
		// parse reads every filter back as AND.
		filterConditions.forEach(fc -> conditions.add(FILTER_CONDITION_SCHEMA.formatted(fc.getOav(), fc.operator.getRawValue(), fc.value)));
		sb.append(String.join(FILTER_CONDITION_DELIMITER, conditions));

		sb.append(")");
		return sb.toString();
	}

	public String getOav() {
		return oav;
	}

	public void setOav(String oav) {
		this.oav = oav;
	}

	public Operator getOperator() {
		return operator;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public LogicalOperator getLogicalOperator() {
		return logicalOperator;
	}

	public void setLogicalOperator(LogicalOperator logicalOperator) {
		this.logicalOperator = logicalOperator;
	}
}
