/*
 * Parses .lay lines into a tree of sections and fields and renders that tree as UiTelbetix XML.
 * parseLayout handles each trimmed line by its ::Fmt, ::Sez or ::Fld prefix and skips any other
 * line. It nests sections by id, attaches each field to the latest section, and stores the field's
 * arguments in the shared context. layoutToXml then passes that context to the section renderer.
 */
package com.telbetix.kokos.dsl.scplay.converter;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.data.LayoutNode;
import com.telbetix.kokos.sdk.model.data.TelbetixLayout;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutField;
import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSection;
import com.telbetix.kokos.sdk.util.DataStructureUtil;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns .lay lines into a TelbetixLayout and renders it as XML. The context is kept across
 * parseLayout calls, so entries accumulate and ids that repeat are overwritten.
 */
public class LayoutConverter {

	private static final String SECTION_STMT = "::Sez";
	private static final String FIELD_STMT = "::Fld";
	private static final String FORMAT_STMT = "::Fmt";


	private final LayoutContext context = new LayoutContext();

	public TelbetixLayout parseLayout(List<String> lines,Fun fun) throws Exception {
		TelbetixLayout lay = new TelbetixLayout();
		String lastSectionId = null;
		// Virtual layout is processed if there is single/multiple ::Fmt statement
		List<LayoutNode> layoutList=new ArrayList<>();
		for (String line : lines) {
			line = line.trim();
			if (line.startsWith(FORMAT_STMT)) {
				// Each ::Fmt starts a fresh layout for the sections that follow. Sections read
				// before the first ::Fmt stay in a layout that is not returned once any ::Fmt
				// exists.
				lay = new TelbetixLayout();
				LayoutNode node=new LayoutNode();
				// Skips the five-character ::Fmt marker; nam, txt and tabicon, in any case, become
				// the node's name, title and icon.
				Map<String, String> layoutAttributes = RegexManager.parseKeyValueBetweenQuotes(line.substring(5));
				node.setLayout(lay);
				layoutAttributes.forEach((key, value) -> {
	                switch (key.toLowerCase()) {
	                    case "nam" ->node.setName(value);
	                    case "txt" -> node.setTitle(value);
	                    case "tabicon" -> node.setIcon(value);
	                }
	            });
				layoutList.add(node);
			}
			if (line.startsWith(SECTION_STMT)) {
				SectionConverter sectionConverter = new SectionConverter();
				TelbetixLayoutSection section = sectionConverter.parseSection(line);
				context.getSectionContextMap().put(section.getId(),
						new LayoutSectionContext(sectionConverter.getSectionArgs()));
				lastSectionId = section.getId();

				// A section id ending with a letter lays out its siblings horizontally
				boolean horizontal = false;
				try {
					Integer.parseInt(String.valueOf(section.getId().charAt(section.getId().length() - 1)));
				} catch (NumberFormatException e) {
					horizontal = true;
				}

				// A is top-level and sets the layout's horizontal flag to true; A1 goes under A
				// and sets A's flag to false, since 1 is a digit.
				if (section.getId().length() == 1) {
					lay.setHorizontal(horizontal);
					lay.getSections().add(section);
				} else {
					// The parent id drops the last character, so A1B goes under A1; that parent
					// must already be in the current layout, or getSectionById throws.
					String parentId = lastSectionId.substring(0, lastSectionId.length() - 1);
					TelbetixLayoutSection parentSection = getSectionById(lay.getSections(), parentId);
					parentSection.setHorizontal(horizontal);
					parentSection.getSections().add(section);
				}
			} else if (line.startsWith(FIELD_STMT)) {
				FieldConverter fieldConverter = new FieldConverter();
				TelbetixLayoutField field = fieldConverter.parseField(line);

				// A field must follow a section: with none read yet, lastSectionId is null, the
				// lookup returns null and this throws NullPointerException.
				context.getSectionContextMap().get(lastSectionId).getCellConverterArgsMap().put(field.getId(),
						fieldConverter.getCellArgs());

				context.getSectionContextMap().get(lastSectionId).getFieldConverterArgsMap().put(field.getId(),
						fieldConverter.getLayoutFieldArgs());

				TelbetixLayoutSection parentSection = getSectionById(lay.getSections(), lastSectionId);
				parentSection.getContent().add(field);
			}
		} 
		// Virtual Layout List processing
		if(layoutList.isEmpty()) {
			return lay;
		}
		// With one or more ::Fmt nodes, the result comes from merging the node layouts, not from
		// the last layout built.
		return DataStructureUtil.mergeLayouts(layoutList);
	}

	public String layoutToXml(TelbetixLayout layout,Fun fun) {
	    StringBuilder xml = new StringBuilder();

	    xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>")
	       .append("<UiTelbetix Testo=\"\">");

	    xml.append("<Service Titolo1=\"\" Titolo2=\"\" Funzione=\"")
	            .append(fun.toString()).append("\" Servizio=\"")
	            .append(fun.getService())
	       .append("\" TSep=\".\" DSep=\",\" IdFun=\"0000000000000\" NumSes=\"000000\" />");

	    xml.append("<Layout Scheda=\"\" Lib=\"\">");

	    // Only top-level sections are passed here, each with the layout's flag; they get the
	    // context that parseLayout filled, so parsing must come first on this instance.
	    layout.getSections().forEach(section -> xml.append(SectionConverter.sectionToXml(context,section, layout.isHorizontal())));

	    xml.append("</Layout>")
	       .append("</UiTelbetix>");

	    return xml.toString();
	}


	private static TelbetixLayoutSection getSectionById(List<TelbetixLayoutSection> sections, String sectionId)
			throws Exception {
		for (TelbetixLayoutSection child : sections) {
			// Descends through the first child whose id is a prefix of the target: a search for
			// A1B checks A, then A1, then A1B; a level with no prefix match throws.
			if (sectionId.startsWith(child.getId())) {
				if (child.getId().equals(sectionId)) {
					return child;
				} else {
					return getSectionById(child.getSections(), sectionId);
				}
			}
		}
		throw new Exception(sectionId + " not found");
	}
	
	public LayoutContext getLayoutContext() {
		return context;
	}
}
