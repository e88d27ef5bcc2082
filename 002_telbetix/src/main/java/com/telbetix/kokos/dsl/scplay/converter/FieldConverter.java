/*
 * Parses one ::Fld line into a layout field and renders a field back to an Fld XML element.
 * parseField sorts the line's attributes into cell arguments and layout-field arguments held on
 * the instance. LayoutConverter stores those objects per field id in the section context, and the
 * static fieldToXml later reads them back by id. Each field needs a fresh instance, because the
 * argument objects are filled in place and the getters hand out the same objects.
 */
package com.telbetix.kokos.dsl.scplay.converter;

import com.telbetix.kokos.sdk.model.data.TelbetixLayoutField;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixCellConverterArgs;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixLayoutFieldConverter;
import com.telbetix.kokos.sdk.util.legacy.LegacyTelbetixLayoutFieldConverterArgs;

import java.util.Map;

public class FieldConverter {
    /**
     * This is a field because the lambda below cannot assign a local variable; it stays null when
     * the line has no nam attribute.
     */
    private String id;

    private final LegacyTelbetixLayoutFieldConverterArgs layoutArgs = new LegacyTelbetixLayoutFieldConverterArgs();
    private final LegacyTelbetixCellConverterArgs cellArgs = new LegacyTelbetixCellConverterArgs();
    

    public TelbetixLayoutField parseField(String line) throws Exception {
        // Drops the five characters of the ::Fld marker; a line shorter than five characters
        // throws StringIndexOutOfBoundsException.
        String lineParams = line.substring(5);
        Map<String, String> attributes = RegexManager.parseKeyValueBetweenQuotes(lineParams);

        attributes.forEach((key, value) -> {
            // Keys match in any case and unlisted keys are ignored; keys that differ only in case
            // overwrite each other in map iteration order.
            switch (key.toLowerCase()) {
                case "nam" -> id = value;
                case "txt" -> cellArgs.setTxt(value);
                case "ogg" -> cellArgs.setOgg(value);
                case "cmp" -> cellArgs.setCmp(value);
                case "pfk"-> cellArgs.setPfk(value);
                case "ori"-> layoutArgs.setOri(value);  
                case "fun"-> layoutArgs.setFun(value);
                case "par"-> layoutArgs.setPar(value);
                case "ext"-> cellArgs.setExt(value);
                case "tfk"-> cellArgs.setTfk(value);
                case "sfk"-> cellArgs.setSfk(value);
                case "obb"-> layoutArgs.setObb(value);
                case "cio"-> cellArgs.setIo(value);
                case "lun"-> cellArgs.setLun(value);
                case "dec"-> cellArgs.setDec(value);
                // The for attribute fills the format argument and is written back out as For.
                case "for"-> layoutArgs.setFormat(value);
				case "col" -> layoutArgs.setCol(value);
				case "row" -> layoutArgs.setRow(value);
				case "luv" -> layoutArgs.setLuv(value);
				case "vte" -> layoutArgs.setVte(value);
            }
        });

        // The id and both argument objects go to the converter as filled here, with no check on
        // their content.
        return LegacyTelbetixLayoutFieldConverter.convert(id, cellArgs, layoutArgs);
    }

    
    public LegacyTelbetixLayoutFieldConverterArgs getLayoutFieldArgs() {
        return layoutArgs;
    }
    
    public LegacyTelbetixCellConverterArgs getCellArgs() {
        return cellArgs;
    }

    /**
     * Both maps of the section context must hold the field's id, as parseLayout ensures. Example:
     * with nam F1, txt Hello, lun 10 and all other arguments null, the result is <Fld Nam="F1"
     * Txt="Hello" Lun="10" />.
     */
    public static String fieldToXml(LayoutSectionContext context,TelbetixLayoutField field) {
        StringBuilder xml = new StringBuilder();
        xml.append("<Fld");
        xml.append(" Nam=\"").append(field.getId()).append("\"");
        
        LegacyTelbetixCellConverterArgs cellArgs = context.getCellConverterArgsMap().get(field.getId());
        LegacyTelbetixLayoutFieldConverterArgs fieldArgs = context.getFieldConverterArgsMap().get(field.getId());
        
        if (cellArgs.getTxt() != null && !cellArgs.getTxt().isBlank()) {
            xml.append(" Txt=\"").append(cellArgs.getTxt()).append("\"");
        }
        // Unlike the checks around them, Ogg and Cmp are written whenever they are non-null, even
        // when blank.
        if (cellArgs.getOgg() != null) {
            xml.append(" Ogg=\"").append(cellArgs.getOgg()).append("\"");
        }
        if (cellArgs.getCmp() != null) {
            xml.append(" Cmp=\"").append(cellArgs.getCmp()).append("\"");
        }
        // Output names keep their own casing, for example PfK, TfK, SfK, and IO for the cio key.
        if (cellArgs.getPfk() != null && !cellArgs.getPfk().isBlank()) {
            xml.append(" PfK=\"").append(cellArgs.getPfk()).append("\"");
        }
        if (fieldArgs.getFun() != null && !fieldArgs.getFun().isBlank()) {
            xml.append(" Fun=\"").append(fieldArgs.getFun()).append("\"");
        }
        if (fieldArgs.getOri() != null && !fieldArgs.getOri().isBlank()) {
            xml.append(" Ori=\"").append(fieldArgs.getOri()).append("\"");
        }
        if (fieldArgs.getPar() != null && !fieldArgs.getPar().isBlank()) {
            xml.append(" Par=\"").append(fieldArgs.getPar()).append("\"");
        }
        if (cellArgs.getExt() != null && !cellArgs.getExt().isBlank()) {
            xml.append(" Ext=\"").append(cellArgs.getExt()).append("\"");
        }
        if (cellArgs.getTfk() != null && !cellArgs.getTfk().isBlank()) {
            xml.append(" TfK=\"").append(cellArgs.getTfk()).append("\"");
        }
        if (cellArgs.getSfk() != null && !cellArgs.getSfk().isBlank()) {
            xml.append(" SfK=\"").append(cellArgs.getSfk()).append("\"");
        }
        if (fieldArgs.getObb() != null && !fieldArgs.getObb().isBlank()) {
            xml.append(" Obb=\"").append(fieldArgs.getObb()).append("\"");
        }
        if (cellArgs.getIo() != null && !cellArgs.getIo().isBlank()) {
            xml.append(" IO=\"").append(cellArgs.getIo()).append("\"");
        }
        if (cellArgs.getLun() != null && !cellArgs.getLun().isBlank()) {
            xml.append(" Lun=\"").append(cellArgs.getLun()).append("\"");
        }
        if (cellArgs.getDec() != null && !cellArgs.getDec().isBlank()) {
            xml.append(" Dec=\"").append(cellArgs.getDec()).append("\"");
        }
        if (fieldArgs.getFormat() != null && !fieldArgs.getFormat().isBlank()) {
            xml.append(" For=\"").append(fieldArgs.getFormat()).append("\"");
        }
        if (fieldArgs.getVte() != null && !fieldArgs.getVte().isBlank()) {
            xml.append(" Vte=\"").append(fieldArgs.getVte()).append("\"");
        }
        if (fieldArgs.getLuv() != null && !fieldArgs.getLuv().isBlank()) {
            xml.append(" Luv=\"").append(fieldArgs.getLuv()).append("\"");
        }
        
		xml.append(" />");
        return xml.toString();
    }
}
