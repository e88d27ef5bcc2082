/*
 * A Java program callable from RPG, with three zoned numeric parameters of 5 digits and 0 decimals
 * named X, Y and Z. It returns X and Y unchanged and, in place of Z, their product, without
 * reading Z. For example, X=17 and Y=100 return 17, 100 and 1700.
 */
package com.telbetix.kokos.polyglot.rpg.interop;

import com.telbetix.rpgparser.interpreter.IntValue;
import com.telbetix.rpgparser.interpreter.NumberType;
import com.telbetix.rpgparser.interpreter.Program;
import com.telbetix.rpgparser.interpreter.ProgramParam;
import com.telbetix.rpgparser.interpreter.SystemInterface;
import com.telbetix.rpgparser.interpreter.Value;
import com.telbetix.rpgparser.parsing.parsetreetoast.RpgType;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * A Java program callable from RPG: returns its first two parameters and their product.
 */
public class SUMPGM implements Program {

    @Override
    public List<ProgramParam> params() {
        NumberType type = new NumberType(5, 0, RpgType.ZONED);
        return List.of(new ProgramParam("X", type), new ProgramParam("Y", type), new ProgramParam("Z", type));
    }

    @Override
    public List<Value> execute(SystemInterface systemInterface, LinkedHashMap<String, Value> parms) {
        // The casts require both values to be `IntValue`; any other kind throws
        // `ClassCastException`.
        long x = ((IntValue) parms.get("X")).getValue();
        long y = ((IntValue) parms.get("Y")).getValue();
        return List.of(parms.get("X"), parms.get("Y"), new IntValue(x * y));
    }
}
