/*
 * Models a field projection in which each entry names one attribute and marks it as included or
 * excluded. parse reads the INCLUDE(...) and EXCLUDE(...) parts through RegexManager. toFunSyntax
 * writes them back inside PROJECTIONS(...). shouldIncludeOav applies a list of entries to a single
 * attribute, and the two set methods collect the included or excluded names.
 */
package com.telbetix.kokos.sdk.entity.model.query;

import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ProjectionModel {

	public static final String PROJECTIONS = "PROJECTIONS";
	private static final String INCLUDE = "INCLUDE";
	private static final String EXCLUDE = "EXCLUDE";
	
	private String oav;
	private boolean includeOav; //true include oav, false exclude oav

	/**
	 * Both groups are always written, even when empty. For example, [a included, b excluded, c
	 * included] gives "PROJECTIONS(INCLUDE(a;c) EXCLUDE(b))". Names are joined with ";", which
	 * parse splits on when no comma is present.
	 */
	public static String toFunSyntax(List<ProjectionModel> projectionConditions) {
		if (projectionConditions == null || projectionConditions.isEmpty()) {
			return "";
		}
		List<String> include = new ArrayList<>();
		List<String> exclude = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		
		for (ProjectionModel c : projectionConditions) {
			if (c.includeOav) {
				include.add(c.oav);	
			} else {
				exclude.add(c.oav);
			}
		}
		sb.append(PROJECTIONS);
		sb.append("(");
		sb.append("INCLUDE(").append(String.join(";", include)).append(") ");
		sb.append("EXCLUDE(").append(String.join(";", exclude)).append(")");
		sb.append(")");
		return sb.toString();
	}
	
	public String getOav() {
		return oav;
	}
	
	public void setOav(String oav) {
		this.oav = oav;
	}
	
	public boolean isOavIncluded() {
		return includeOav;
	}
	
	public void setIncludeOav(boolean includeOav) {
		this.includeOav = includeOav;
	}
	
	public ProjectionModel(String oav, boolean includeOav) {
		this.oav = oav;
		this.includeOav = includeOav;
	}
	
	/**
	 * Null input gives an empty list. A list is split on "," if it contains any comma, else on
	 * ";", so "a,b;c" yields "a" and "b;c". Names are not trimmed, includes come before excludes,
	 * and an empty INCLUDE() or EXCLUDE(), as toFunSyntax writes it, adds nothing.
	 */
	public static List<ProjectionModel> parse(String fun) {
		List<ProjectionModel> projectionModels = new ArrayList<ProjectionModel>();
		if (fun != null) {
			Map<String, String> args = RegexManager.parseKeyValueBetweenBrackets(fun);
			if (args.containsKey(INCLUDE) && !args.get(INCLUDE).isBlank()) {
				for (String include : args.get(INCLUDE).contains(",") ? args.get(INCLUDE).split(",") : args.get(INCLUDE).split(";")) {
					projectionModels.add(new ProjectionModel(include, true));
				}
			}
			if (args.containsKey(EXCLUDE) && !args.get(EXCLUDE).isBlank()) {
				for (String exclude : args.get(EXCLUDE).contains(",") ? args.get(EXCLUDE).split(",") : args.get(EXCLUDE).split(";")) {
					projectionModels.add(new ProjectionModel(exclude, false));
				}
			}
		}
		return projectionModels;
	}

	/**
	 * When any entry is an include, exclude entries are ignored and only listed attributes pass.
	 * With no includes, everything passes except the excluded attributes. A null or empty list
	 * lets everything through.
	 */
	public static boolean shouldIncludeOav(List<ProjectionModel> projections, String oavId) {
	    if (projections == null || projections.isEmpty()) {
	        return true;
	    }
	    // Both sides are trimmed and compared without regard to case, and a null id is compared as
	    // "". For example, an include of "name" matches " Name", but "age" does not pass.
	    String normalized = oavId == null ? "" : oavId.trim();

	    List<ProjectionModel> included = projections.stream().filter(ProjectionModel::isOavIncluded).toList();

	    if (!included.isEmpty()) {
	        return included.stream().anyMatch(p -> p.getOav().trim().equalsIgnoreCase(normalized));
	    } else {
	        return projections.stream().filter(p -> !p.isOavIncluded())
	                .noneMatch(p -> p.getOav().trim().equalsIgnoreCase(normalized));
	    }
	}

	/**
	 * Names are kept exactly as stored, untrimmed and case-sensitive, unlike the matching in
	 * shouldIncludeOav. The list must not be null.
	 */
	public static Set<String> getIncludedOavsSet(List<ProjectionModel> projectionList) {
		return projectionList.stream()
				.filter(ProjectionModel::isOavIncluded)
				.map(ProjectionModel::getOav)
				.collect(Collectors.toSet());
	}

	/**
	 * Like getIncludedOavsSet, this keeps names as stored, and duplicate names collapse into one
	 * set element.
	 */
	public static Set<String> getExcludedOavsSet(List<ProjectionModel> projectionList) {
		return projectionList.stream()
				.filter(pm -> !pm.isOavIncluded())
				.map(ProjectionModel::getOav)
				.collect(Collectors.toSet());
	}
}
