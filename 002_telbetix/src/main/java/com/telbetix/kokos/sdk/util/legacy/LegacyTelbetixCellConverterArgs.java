/*
 * Carries the column attributes and reference data for one LegacyTelbetixCellConverter.convert
 * call as plain mutable fields. convert reads OGG, IO, CMP, EXT and FMT, the reference style,
 * style name and cell values, the M flag with forceEditable, and the two number separators.
 * formula, txt, pfk, tfk, sfk, lun and dec are stored with accessors but are not read by convert.
 * Most accessors are hand-written; the Lombok-annotated fields get generated getters and setters.
 * The separators default to "." for decimals and "," for grouping.
 */
package com.telbetix.kokos.sdk.util.legacy;

import lombok.Getter;
import lombok.Setter;

import java.util.Map;

public class LegacyTelbetixCellConverterArgs {

    /**
     * Applied as an upper-cased shape only when it contains bracketed references.
     */
    private String cmp;
    /**
     * Legacy IO code, used only when it contains brackets; it is resolved and then mapped to
     * editable and shape.
     */
    private String io;
    /**
     * Class code whose first two characters are the type and the rest the parameter; it may hold
     * [name] tokens and a second |-separated segment that replaces the cell value.
     */
    private String ogg;
    private String fmt;
    private String formula;
    /**
     * Bracketed key/value list that is turned into extra data attributes, used only when it
     * contains brackets.
     */
    private String ext;
    @Getter @Setter private String txt;
    @Getter @Setter private String pfk;
    @Getter @Setter private String tfk;
    @Getter @Setter private String sfk;
    @Getter @Setter private String lun;
    @Getter @Setter private String dec;
    private Map<String, String> referenceStyle;
    private String referenceStyleName;
    /**
     * When true, convert sets editable from forceEditable and marks the cell as having the M flag.
     */
    private boolean hasCellMFlag;
    private boolean forceEditable;
    /**
     * Keyed by the names written inside square brackets; a null map leaves every token unresolved.
     */
    private Map<String, String> referenceCellValues;

    /**
     * Both separators are applied with String.replace, so they are matched as literal text, not as
     * patterns.
     */
    private String decimalSeparator = ".";
    private String groupingSeparator = ",";

    public String getCmp() {
        return cmp;
    }

    public void setCmp(String cmp) {
        this.cmp = cmp;
    }

    public String getIo() {
        return io;
    }

    public void setIo(String io) {
        this.io = io;
    }

    public String getFmt() {
        return fmt;
    }

    public void setFmt(String fmt) {
        this.fmt = fmt;
    }

    public String getOgg() {
        return ogg;
    }

    public void setOgg(String ogg) {
        this.ogg = ogg;
    }

    public Map<String, String> getReferenceStyle() {
        return referenceStyle;
    }

    public void setReferenceStyle(Map<String, String> referenceStyle) {
        this.referenceStyle = referenceStyle;
    }

    public String getReferenceStyleName() {
        return referenceStyleName;
    }

    public void setReferenceStyleName(String referenceStyleName) {
        this.referenceStyleName = referenceStyleName;
    }

    public Map<String, String> getReferenceCellValues() {
        return referenceCellValues;
    }

    public void setReferenceCellValues(Map<String, String> referenceCellValues) {
        this.referenceCellValues = referenceCellValues;
    }

    public boolean isForceEditable() {
        return forceEditable;
    }

    public void setForceEditable(boolean forceEditable) {
        this.forceEditable = forceEditable;
    }

    public void setHasCellMFlag(boolean hasCellMFlag) {
        this.hasCellMFlag = hasCellMFlag;
    }

    /**
     * Named without the usual "is" prefix; this is the accessor convert calls.
     */
    public boolean hasCellMFlag() {
        return hasCellMFlag;
    }

    public String getDecimalSeparator() {
        return decimalSeparator;
    }

    public void setDecimalSeparator(String decimalSeparator) {
        this.decimalSeparator = decimalSeparator;
    }

    public String getGroupingSeparator() {
        return groupingSeparator;
    }

    public void setGroupingSeparator(String groupingSeparator) {
        this.groupingSeparator = groupingSeparator;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }
}
