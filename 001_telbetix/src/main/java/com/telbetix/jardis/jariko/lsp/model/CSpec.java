/*
 * Holds the three parts of a calculation line and renders them as fixed-column text. format writes
 * a six-character prefix, then factor1 and the opcode, each cut or padded to a fixed width, then
 * factor2 unchanged.
 */
package com.telbetix.jardis.jariko.lsp.model;

public class CSpec {
    private static final int FACTOR1_LENGTH = 14;
    private static final int OPCODE_LENGTH = 10;
    private static final int FACTOR2_LENGTH = 44;

    private final String factor1;
    private final String opcode;
    private final String factor2;

    public CSpec(String factor1, String opcode, String factor2) {
        this.factor1 = factor1;
        this.opcode = opcode;
        this.factor2 = factor2;
    }

    public String getFactor1() {
        return factor1;
    }

    public String getOpcode() {
        return opcode;
    }

    public String getFactor2() {
        return factor2;
    }

    /**
     * Example: factor1 "X", opcode "EVAL" and factor2 "A=B" give "C" plus five spaces, then "X"
     * plus 13 spaces, then "EVAL" plus 6 spaces, then "A=B". The opcode therefore always starts at
     * column 21.
     */
    public String format() {
        StringBuilder sb = new StringBuilder();
        sb.append("C     ");
        sb.append(formatFactor1(getFactor1())).append(formatOpcode(getOpcode())).append(formatFactor2(getFactor2()));
        return sb.toString();
    }

    private static String formatFactor1(String factor1) {
        if (factor1 == null) {
            factor1 = "";
        }
        if (factor1.length() > FACTOR1_LENGTH) {
            factor1 = factor1.substring(0, FACTOR1_LENGTH);
        }
        // %-14s pads on the right but never shortens, so the truncation above is what keeps this
        // part at exactly 14 characters.
        return String.format("%1$-" + FACTOR1_LENGTH + 's', factor1);
    }

    private static String formatOpcode(String opcode) {
        if (opcode == null) {
            opcode = "";
        }
        if (opcode.length() > OPCODE_LENGTH) {
            opcode = opcode.substring(0, OPCODE_LENGTH);
        }
        return String.format("%1$-" + OPCODE_LENGTH + 's', opcode);
    }

    /**
     * Unlike the other two parts, factor2 is only checked for null, not padded or truncated, so
     * the line ends wherever factor2 ends.
     */
    private static String formatFactor2(String factor2) {
        if (factor2 == null) {
            factor2 = "";
        }
        return factor2;
    }

    @Override
    public String toString() {
        return "CSpec{" +
                "factor1=" + factor1 +
                ", opcode=" + opcode +
                ", factor2=" + factor2 +
                '}';
    }
}
