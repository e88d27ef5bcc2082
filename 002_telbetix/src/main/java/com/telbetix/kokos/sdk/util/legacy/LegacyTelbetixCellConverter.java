/*
 * Converts a legacy cell value and its column attributes (OGG, IO, CMP, EXT, FMT, style and
 * reference values) into a TelbetixDataCell through a single TelbetixDataCellBuilder. convert
 * first splits OGG into a two-character type and a parameter, resolving [name] tokens against the
 * reference cell values. It then sets value and decode, takes editable and shape from IO and CMP,
 * copies the style, and dispatches on the PrimitiveEntity to a private handler that rewrites the
 * value or data attributes. Extension attributes, the M flag and fmt are applied last, so they
 * replace anything set earlier for the same keys.
 */
package com.telbetix.kokos.sdk.util.legacy;

import com.telbetix.kokos.sdk.model.data.PrimitiveEntity;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixDataCellBuilder;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns one legacy cell value plus its column attributes into a TelbetixDataCell. Type-specific
 * handlers run after the generic value is set, so they can overwrite it.
 */
public class LegacyTelbetixCellConverter {

    private static final Logger LOGGER = LoggerFactory.getLogger(LegacyTelbetixCellConverter.class.getName());

    /**
     * Output patterns: parsed dates are written as year-month-day with dashes, and I12/I13 times
     * with colons.
     */
    private static final String yyyy_MM_dd_FORMAT = "yyyy-MM-dd";
    private static final String HH_mm_ss_FORMAT = "HH:mm:ss";
    private static final String HH_mm_FORMAT = "HH:mm";
    /**
     * Input patterns chosen per entity in convert; handleTimes left-pads the raw value with zeros
     * to the length of its pattern string, so HHmmss expects six digits.
     */
    private static final String D8YYMD_FORMAT = "yyyyMMdd";
    private static final String D8YMD_FORMAT = "yyMMdd";
    private static final String D8DMY_FORMAT = "ddMMyy";
    private static final String D8DMYY_FORMAT = "ddMMyyyy";
    private static final String I12_FORMAT = "HHmmss";
    private static final String I13_FORMAT = "HHmm";

    // Icon as three ;-separated tokens, then the title, then an optional fun
    private static final Pattern J4BTN_LEGACY_PROTOCOL_PATTERN = Pattern.compile("^([^;()\\s]+;[^;()\\s]+;[^;()\\s]+);([^;]+)(?:;(.*))?$", Pattern.DOTALL);

    /**
     * Each channel is 0 to 255 with up to two leading zeros, e.g. R255G000B12 matches with groups
     * "255", "000" and "12".
     */
    private static final Pattern J1COL_PATTERN = Pattern.compile("R(0{0,2}[0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5])G(0{0,2}[0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5])B(0{0,2}[0-9]{1,2}|1[0-9]{2}|2[0-4][0-9]|25[0-5])");
    /**
     * Three ;-separated fields plus an optional fourth, rejected when the whole value is wrapped
     * in square brackets; e.g. "J4;ICO;home;3" gives type J4, parameter ICO, value "home" and
     * badge "3".
     */
    private static final Pattern OBJECT_INTO_K_PATTERN = Pattern.compile("^(?!\\[.*]$)([^;]*);([^;]*);([^;]*)(;([^;]*))?$");
    /**
     * One bar segment: three three-digit colour channels, then a width of one to three digits with
     * an optional comma and exactly two decimals, e.g. R255G000B000;45,50.
     */
    private static final Pattern J4BAR_PATTERN = Pattern.compile("R(\\d{3})G(\\d{3})B(\\d{3});(\\d{1,3}(,\\d{2})?)");

    /**
     * legacyValueOverride is passed to decode; when OGG carries a second |-separated segment, it
     * is replaced by the incoming value.
     */
    public static TelbetixDataCell convert(String legacyValue, String legacyValueOverride, LegacyTelbetixCellConverterArgs args) throws Exception {
        TelbetixDataCellBuilder builder = TelbetixDataCellBuilder.builder();

        legacyValue = legacyValue != null ? legacyValue : ""; //When using object the cellValue can be missing, this means that the cell value should be blank ("")

        String type = "", parameter = "";
        if (args.getOgg() != null) {
            if (isDynamic(args.getOgg())) {
                String[] ogg = args.getOgg().split("\\|", -1); // to support OGG1 having TXX|[observer] and overridden OGG already resolved
                // Only a first segment that contains brackets is resolved and also pushed into
                // builder.obj; a static first segment is split without calling obj.
                if (isDynamic(ogg[0])) {
                    String resolvedClass = resolveDynamicAttribute(ogg[0], args.getReferenceCellValues());
                    // The type is the first two characters and the parameter the rest, e.g. a
                    // resolved "J4ICO" gives "J4" and "ICO"; a one- or two-character class leaves
                    // the parameter empty.
                    type = resolvedClass.length() > 1 ? resolvedClass.substring(0, 2) : resolvedClass;
                    parameter = resolvedClass.length() > 2 ? resolvedClass.substring(2) : "";
                    builder.obj(type, parameter);
                } else {
                    type = ogg[0].length() > 1 ? ogg[0].substring(0, 2) : ogg[0];
                    parameter = ogg[0].length() > 2 ? ogg[0].substring(2) : "";
                }
                if (ogg.length > 1) { // use the overridden OGG for the value, and the legacy for the deco
                    // The caller's override is discarded here, so the original cell value feeds
                    // decode while the resolved second segment becomes the value.
                    legacyValueOverride = legacyValue;
                    legacyValue = resolveDynamicAttribute(ogg[1], args.getReferenceCellValues());
                }
            } else {
                // A plain OGG is split the same way but does not touch builder.obj.
                type = args.getOgg().length() > 1 ? args.getOgg().substring(0, 2) : args.getOgg();
                parameter = args.getOgg().length() > 2 ? args.getOgg().substring(2) : "";
            }
        }

        // The generic value is set before the entity handlers so that each handler can overwrite
        // it.
        builder.value(legacyValue).decode(legacyValueOverride);

        // IO is applied only when it holds a bracketed reference; if fromLegacyCode gives null,
        // editable is set to null and the shape is left as it was.
        if (isDynamic(args.getIo())) {
            String resolvedIo = resolveDynamicAttribute(args.getIo(), args.getReferenceCellValues());
            LegacyTelbetixColumnConverter.LegacyTelbetixColumnIO io = LegacyTelbetixColumnConverter.LegacyTelbetixColumnIO.fromLegacyCode(resolvedIo);
            Boolean editable = io != null ? io.isEditable() : null;
            builder.editable(editable);
            if(io != null && io.getShape() != null){
                builder.shape(io.getShape());
            }
        }
        // A dynamic CMP is applied after IO, so its upper-cased value replaces any shape taken
        // from IO.
        if (isDynamic(args.getCmp())) {
            String resolvedCmp = resolveDynamicAttribute(args.getCmp(), args.getReferenceCellValues());
            builder.shape(resolvedCmp.toUpperCase());
        } else if (args.getOgg() != null && RegexManager.getObjectizedColumn(args.getOgg())[1] != null) {
            builder.shape("LBL");
        }

        builder.styleAttributes(args.getReferenceStyle());
        builder.styleName(args.getReferenceStyleName());

        // The lookup key joins type and parameter, e.g. "J4" and "ICO" give "J4ICO"; a null entity
        // skips all type-specific handling.
        PrimitiveEntity e = PrimitiveEntity.fromEntityClass(type + parameter);
        if (e != null) {
            switch (e) {
                case BUTTON:
                    String fun = null;
                    Matcher matcher = J4BTN_LEGACY_PROTOCOL_PATTERN.matcher(legacyValue);
                    String icon, title;
                    if (matcher.matches()) {
                        icon = matcher.group(1);
                        title = matcher.group(2);
                        if (matcher.group(3) != null) {
                            fun = matcher.group(3);
                        }
                        builder.value("");
                    } else {
                        Map<String, String> attributes = RegexManager.parseKeyValueBetweenBrackets(legacyValue);
                        icon = (attributes.get("I") != null ? attributes.get("I") : attributes.get("M"));
                        fun = attributes.get("E");
                        title = attributes.get("H");
                        builder.value(attributes.get("T") != null ? attributes.get("T") : "");
                        // This replaces the reference style name set earlier, even when no S key
                        // is present.
                        builder.styleName(attributes.get("S"));
                    }
                    // The same title is stored under both attribute names.
                    builder.dataAttribute("title", title);
                    builder.dataAttribute("BtnTit", title);
                    builder.fun(fun);
                    builder.icon(icon);
                    break;
                case D8YYMD:
                    handleDates(legacyValue, D8YYMD_FORMAT, builder);
                    break;
                case D8YMD:
                    handleDates(legacyValue, D8YMD_FORMAT, builder);
                    break;
                case D8DMY:
                    handleDates(legacyValue, D8DMY_FORMAT, builder);
                    break;
                case D8DMYY:
                    handleDates(legacyValue, D8DMYY_FORMAT, builder);
                    break;
                case I12:
                    handleTimes(legacyValue, I12_FORMAT, HH_mm_ss_FORMAT, builder);
                    break;
                case I13:
                    handleTimes(legacyValue, I13_FORMAT, HH_mm_FORMAT, builder);
                    break;
                case I32:
                    handleTimestamps(legacyValue, builder);
                    break;
                case J1COL:
                    matcher = J1COL_PATTERN.matcher(legacyValue);
                    // A value that does not match falls back to rgb(0, 0, 0).
                    int red = 0, green = 0, blue = 0;
                    if (matcher.matches()) {
                        red = Integer.parseInt(matcher.group(1));
                        green = Integer.parseInt(matcher.group(2));
                        blue = Integer.parseInt(matcher.group(3));
                    }
                    // E.g. R255G000B12 is parsed to 255, 0 and 12 and gives "rgb(255, 0, 12)".
                    builder.dataAttribute("initialValue", String.format("rgb(%d, %d, %d)", red, green, blue));
                    break;
                case J4PGB:
                    // E.g. a raw "40" gives the label "40%" and the value "40".
                    builder.dataAttribute("label", legacyValue + "%");
                    builder.dataAttribute("value", legacyValue);
                    break;
                case J4ICO:
                    builder.shape("ICO");
                    handleImageOrIcon(legacyValue, builder);
                    break;
                case J4BAR:
                    handleBar(legacyValue, builder);
                    break;
                case J4IMG:
                    builder.shape("IMG");
                    handleImageOrIcon(legacyValue, builder);
                    break;
                case NR:
                case NRP:
                case NRQ:
                case NRVE:
                case NRVV:
                case NRVL:
                    handleNumbers(legacyValue, args, builder);
                    break;
                // These entities always end up with an empty value, whatever the input.
                case I1H:
                case I1M:
                case I11:
                case I14:
                    builder.value("");
                    break;
            }
        }

        // Like IO and CMP, EXT is used only when it holds brackets; every resolved key and value
        // becomes a data attribute, overwriting earlier ones with the same name.
        if(isDynamic(args.getExt())){
            String resolvedExt = resolveDynamicAttribute(args.getExt(), args.getReferenceCellValues());
            Map<String, Object> result = LegacyTelbetixCellConverterExtension.resolveExtension(resolvedExt);
            result.forEach(builder::dataAttribute);
        }

        // With the M flag, forceEditable replaces whatever editable state IO set.
        if(args.hasCellMFlag()){
            builder.editable(args.isForceEditable());
            builder.hasMCell(args.hasCellMFlag());
        }

        if (args.getFmt() != null) {
            builder.fmt(args.getFmt());
        }

        return builder.build();
    }

    /**
     * A blank value keeps the generic value. Trailing spaces are stripped and slashes removed
     * before parsing, so a ddMMyy value written with slashes parses like the six bare digits. On a
     * parse failure the raw value is kept unless it starts with "0", e.g. "00000000" becomes "".
     */
    private static void handleDates(String legacyValue, String format, TelbetixDataCellBuilder builder) {
        if (!legacyValue.isBlank()) {
            try {
                final LocalDate date = LocalDate.parse(legacyValue.stripTrailing().replace("/", ""), DateTimeFormatter.ofPattern(format));
                builder.value(date.format(DateTimeFormatter.ofPattern(yyyy_MM_dd_FORMAT)));
            } catch (Exception e) {
                if (!legacyValue.startsWith("0") && !legacyValue.isBlank()) {
                    builder.value(legacyValue);
                } else {
                    builder.value("");
                }
            }
        }
    }

    /**
     * A blank value becomes "00:00:00" even for the HH:mm output. Spaces turn into zeros, and a
     * shorter value is left-padded, e.g. I13 "930" becomes "0930" and then "09:30". A value longer
     * than the pattern is kept unchanged, and so is the padded value if parsing fails.
     */
    private static void handleTimes(String legacyValue, String inputFormat, String outputFormat, TelbetixDataCellBuilder builder) {
        if (!legacyValue.isBlank()) {
            legacyValue = legacyValue.replace(" ", "0");
            if (legacyValue.length() > inputFormat.length()) {
                builder.value(legacyValue);
            } else {
                legacyValue = "0".repeat(inputFormat.length() - legacyValue.length()) + legacyValue;
                try {
                    LocalTime time = LocalTime.parse(legacyValue, DateTimeFormatter.ofPattern(inputFormat));
                    builder.value(time.format(DateTimeFormatter.ofPattern(outputFormat)));
                } catch (Exception e) {
                    LOGGER.error("Unable to parse Timestamp object {}", legacyValue, e);
                    builder.value(legacyValue);
                }
            }
        } else {
            builder.value("00:00:00");
        }
    }

    private static void handleTimestamps(String legacyValue, TelbetixDataCellBuilder builder) {
        // Only a value of exactly 20 characters is split: four year, two month, day, hour, minute
        // and second characters, then the last six as the fraction. E.g. the fraction "123456"
        // ends the result as ".123456" after dash- and dot-separated fields; any other length is
        // kept as is.
        if (!legacyValue.isBlank() && legacyValue.length() == 20) {
            String year = legacyValue.substring(0, 4);
            String month = legacyValue.substring(4, 6);
            String day = legacyValue.substring(6, 8);
            String hour = legacyValue.substring(8, 10);
            String minute = legacyValue.substring(10, 12);
            String second = legacyValue.substring(12, 14);
            String microseconds = legacyValue.substring(14);

            builder.value(String.format("%s-%s-%s-%s.%s.%s.%s", year, month, day, hour, minute, second, microseconds));
        } else {
            builder.value(legacyValue);
        }
    }

    /**
     * A blank value keeps the generic value. The grouping separator is removed before the decimal
     * separator becomes ".", and a trailing minus moves to the front. With the defaults,
     * "1,234.5-" becomes "-1234.5"; with decimal "," and grouping ".", "1.234,5" becomes "1234.5".
     * The result is not checked to be a number.
     */
    private static void handleNumbers(String legacyValue, LegacyTelbetixCellConverterArgs args, TelbetixDataCellBuilder builder) {
        if (!legacyValue.isBlank()) {
            legacyValue = legacyValue.trim();
            if (!legacyValue.isEmpty() && legacyValue.charAt(legacyValue.length() - 1) == '-') {
                legacyValue = "-" + legacyValue.substring(0, legacyValue.length() - 1);
            }
            try {
                String number = legacyValue.replace(args.getGroupingSeparator(), "").replace(args.getDecimalSeparator(), ".");
                builder.value(number);
            } catch (Exception e) {
                LOGGER.error("Unable to parse Number object {}", legacyValue, e);
                builder.value("");
            }
        }
    }

    /**
     * A value that does not match leaves the object and the value as they were; only a matched
     * fourth field adds the Badge attribute.
     */
    private static void handleImageOrIcon(String legacyValue, TelbetixDataCellBuilder builder){
        Matcher m = OBJECT_INTO_K_PATTERN.matcher(legacyValue);
        if (m.matches()) { // object written as type;parameter;value with an optional badge
            builder.obj(m.group(1), m.group(2));
            builder.value(m.group(3));
            if (m.group(5) != null) { // if the image has a badge
                builder.dataAttribute("Badge", m.group(5));
            }
        }
    }

    /**
     * The raw value is kept as the cell value and the cell is made read-only. The bar list goes
     * into the data map next to fixed display settings.
     */
    private static void handleBar(String legacyValue, TelbetixDataCellBuilder builder) {
        builder.obj("J4","BAR");
        builder.value(legacyValue);
        builder.editable(false);

        Map<String,Object> data = new HashMap<>();
        data.put("size", 2);
        data.put("helperEnabled", false);
        data.put("hiddenCounter", true);
        data.put("maxLength", 2);
        // The regex "\\\\" is one literal backslash, so each backslash-separated segment is one
        // bar.
        String[] parts = legacyValue.split("\\\\");
        List<Map<String,Object>> resultList = new ArrayList<>();
        for (String part : parts) {
            Matcher m = J4BAR_PATTERN.matcher(part);
            // Segments that do not match are dropped silently; e.g. "R255G000B000;45,50" gives
            // color "rgb(255,000,000)" with the zeros kept, and width "45.50%".
            if (m.matches()) {
                Map<String,Object> innerData = new HashMap<>();
                innerData.put("shape","bar");
                innerData.put("height","100%");
                innerData.put("color", "rgb("+m.group(1)+","+m.group(2)+","+m.group(3)+")");
                innerData.put("width", m.group(4).replace(",", ".") + "%");
                resultList.add(innerData);
            }
        }
        data.put("data", resultList);
        builder.data(data);
    }

    /**
     * Each bracketed name is looked up with trailing whitespace stripped, and every "[name]"
     * occurrence is replaced with its cell value. E.g. "[A]X" with A="J4" gives "J4X". Unknown
     * names, or a null map, leave the token in place.
     */
    private static String resolveDynamicAttribute(String attribute, Map<String, String> referenceCellValues) {
        if (attribute != null && attribute.contains("[")) {
            List<String> vars = RegexManager.parseExpressionBetweenSquareBrackets(attribute);

            for (String var : vars) {
                if (referenceCellValues != null) {
                    String cellValue = referenceCellValues.get(var.stripTrailing());
                    if (cellValue != null) {
                        attribute = attribute.replace("[" + var + "]", cellValue);
                    }
                }
            }
        }
        return attribute;
    }

    public static boolean isDynamic(String attribute) {
        // Both brackets need only appear somewhere in the text, in any order; null is never
        // dynamic.
        return attribute != null && attribute.contains("[") && attribute.contains("]");
    }
}
