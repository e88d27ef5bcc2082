/*
 * Turns one section line of a layout script into a TelbetixLayoutSection, and writes a section
 * tree back out as nested Sez XML elements. parseSection fills this instance's id and args and
 * passes them to the legacy converter. sectionToXml is static and does not use that instance
 * state: it looks each section's args up in the LayoutContext's section context map by section id.
 */
package com.telbetix.kokos.dsl.scplay.converter;

import com.telbetix.kokos.sdk.model.data.TelbetixLayoutSection;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixLayoutSectionConverter;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixLayoutSectionConverterArgs;

import java.util.Map;

public class SectionConverter {
    /**
     * Instance state filled by parseSection. A second call on the same instance keeps values from
     * the earlier line for any key the new line omits.
     */
    private String id;
    private final LegacyTelbetixLayoutSectionConverterArgs sectionArgs = new LegacyTelbetixLayoutSectionConverterArgs();


    public TelbetixLayoutSection parseSection(String line) throws Exception {
        // Skips the first five characters of the line. A line shorter than five characters makes
        // substring throw StringIndexOutOfBoundsException.
        String lineParams = line.substring(5);

        Map<String, String> attributes = RegexManager.parseKeyValueBetweenQuotes(lineParams);
        attributes.forEach((key, value) -> {
            // Keys are matched case-insensitively and unknown keys are ignored. "pos" becomes the
            // section id rather than an arg, so without it the id stays null or keeps its earlier
            // value.
            switch (key.toLowerCase()) {
                case "pos":
                    id = value;
                    break;
                case "dim":
                    sectionArgs.setDim(value);
                    break;
                case "sty":
                    sectionArgs.setSty(value);
                    break;
                case "columns":
                    sectionArgs.setColumns(value);
                    break;
                case "col":
                    sectionArgs.setCol(value);
                    break;
                case "row":
                    sectionArgs.setRow(value);
                    break;
                case "wid":
                    sectionArgs.setWid(value);
                    break;
                case "hei":
                    sectionArgs.setHei(value);
                    break;
                default:
                    break;
            }
        });
        return LegacyTelbetixLayoutSectionConverter.convert(id, sectionArgs);
    }

    public static String sectionToXml(LayoutContext context, TelbetixLayoutSection section, boolean isHorizontal) {
        StringBuilder xml = new StringBuilder();
        xml.append("<Sez");
        // Name is "S" plus the id and Pos is the id itself; for example, id "A1" gives Name="SA1"
        // Pos="A1".
        xml.append(" Name=\"").append("S").append(section.getId()).append("\"");
        xml.append(" Pos=\"").append(section.getId()).append("\" ");

        // The context map must hold an entry for this id. Otherwise sectionContext is null and the
        // next line throws NullPointerException.
        var sectionContext = context.getSectionContextMap().get(section.getId());
        var sectionArgs = sectionContext.getSectionConverterArgs();
        var dim = sectionArgs.getDim() != null ? sectionArgs.getDim() : "";
        String dimAtt;
        // isHorizontal is the parent's orientation, passed in by the recursive call below. The
        // same dim value goes into Left or Top and again into Dim, written as an empty string when
        // it is null.
        if (isHorizontal){
            dimAtt = "Left";
        }else {
            dimAtt = "Top";
        }
        xml.append(dimAtt)
                .append("=\"").append(dim).append("\" ");
        xml.append("Dim=\"").append(dim).append("\"");

        if(sectionArgs.getSty()!= null && !sectionArgs.getSty().isBlank()) {
            xml.append(" Sty=\"").append(sectionArgs.getSty()).append("\"");
        }

        if(sectionArgs.getColumns() != null && !sectionArgs.getColumns().isBlank()) {
           xml.append(" Columns=\"").append(sectionArgs.getColumns()).append("\"");
        }
        xml.append(">");

        // A section with subsections writes only those, each positioned by this section's
        // orientation. Content fields are written only for leaf sections, using this section's
        // context.
        if (!section.getSections().isEmpty()) {
            section.getSections().forEach(s -> xml.append(sectionToXml(context, s, section.isHorizontal())));
        } else {
            section.getContent().forEach(fld -> xml.append(FieldConverter.fieldToXml(sectionContext, fld)));
        }

        xml.append("</Sez>");

        return xml.toString();
    }

    public LegacyTelbetixLayoutSectionConverterArgs getSectionArgs() {
        return sectionArgs;
    }
}
