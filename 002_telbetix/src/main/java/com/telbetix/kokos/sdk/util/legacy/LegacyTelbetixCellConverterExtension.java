/*
 * Turns an EXT string of bracketed key/value pairs into data attributes for a cell. Every parsed
 * pair is first copied under its original key with its raw string value. The key is then matched
 * without regard to case, and known keys add a second entry under a new name, sometimes with a
 * converted value. E.g. ImgWdt=100 yields "ImgWdt" → "100" and "sizeX" → "100px". Unknown keys are
 * kept only under their raw name. The result is a HashMap, so its iteration order is not defined.
 */
package com.telbetix.kokos.sdk.util.legacy;

import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.HashMap;
import java.util.Map;

public class LegacyTelbetixCellConverterExtension {

    public static Map<String, Object> resolveExtension(String extension) {

       Map<String, String> extensions = RegexManager.parseKeyValueBetweenBrackets(extension);

       Map<String, Object> result = new HashMap<>();

        for (Map.Entry<String, String> entry : extensions.entrySet()) {
            // Lower-casing is used only to choose the case; the stored entry keeps the key as
            // written.
            String key = entry.getKey().toLowerCase();
            String value = entry.getValue();
            result.put(entry.getKey(),value);
            switch (key) {
                case "btntxt": btnTxt(result, value);
                break;
                case "imgwdt": imgWdt(result, value);
                break;
                case "imghgt": imgHgt(result, value);
                break;
                case "link": link(result, value);
                    break;
                case "objcf":
                    simpleConversion(result, value, "objCf");
                    break;
                case "btnmap":
                    btnMap(result, value);
                    break;
                case "acpmql":
                    acpMql(result, value);
                    break;
                case "acpwtm":
                    acpWtm(result,value);
                    break;
                case "acpfrc":
                    acpFrc(result, value);
                    break;
                case "acpclr":
                    acpClr(result,value);
                    break;
                case "rtgmax":
                    rtgMax(result,value);
                    break;
                default:
                    break;
            }
        }
        return result;

    }

    private static void btnTxt(Map<String, Object> result, String value){
        result.put("label", value);
    }

    private static void imgWdt(Map<String, Object> result, String value){
        // A unit is added only when neither px nor % is present, e.g. "50" becomes "50px" while
        // "50%" stays unchanged.
        if(!(value.endsWith("px") || value.endsWith("%"))){
            value += "px";
        }
        result.put("sizeX", value);
    }

    private static void imgHgt(Map<String, Object> result, String value){
        if(!(value.endsWith("px") || value.endsWith("%"))){
            value += "px";
        }
        result.put("sizeY", value);
    }
    private static void simpleConversion(Map<String, Object> result, String value, String propertyName){
        result.put(propertyName, value);
    }

    private static void btnMap(Map<String, Object> result, String value){
        result.put("mappedCommandId", value);
    }

    private static void acpMql(Map<String, Object> result, String value){
        // A non-integer value throws NumberFormatException, which propagates out of
        // resolveExtension and convert.
        result.put("minimumChars", Integer.parseInt(value));
    }

    private static void acpWtm(Map<String, Object> result, String value){
        result.put("placeholder", value);
    }

    private static void acpFrc(Map<String, Object> result, String value) {
        // Boolean.valueOf is true only for "true" in any letter case; any other text, e.g. "yes",
        // gives false.
        result.put("allowInconsistentValues", Boolean.valueOf(value));
    }

    private static void acpClr(Map<String, Object> result, String value) {
        result.put("isClearable", Boolean.valueOf(value));
    }

    private static void rtgMax(Map<String, Object> result, String value) {
        // Like minimumChars, this throws NumberFormatException on a non-integer value.
        result.put("maxValue", Integer.parseInt(value));
    }

    private static void link(Map<String, Object> result, String value) {
        result.put("link", value);
    }

}
