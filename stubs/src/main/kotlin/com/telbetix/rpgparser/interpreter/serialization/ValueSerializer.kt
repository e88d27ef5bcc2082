// Stand-in for the RPG interpreter (com.telbetix.rpgparser), which no registry serves: values to text and back,
// for memory slices kept outside the process.
package com.telbetix.rpgparser.interpreter.serialization

import com.telbetix.rpgparser.interpreter.BooleanValue
import com.telbetix.rpgparser.interpreter.DataStructValue
import com.telbetix.rpgparser.interpreter.DecimalValue
import com.telbetix.rpgparser.interpreter.IntValue
import com.telbetix.rpgparser.interpreter.NumberValue
import com.telbetix.rpgparser.interpreter.StringValue
import com.telbetix.rpgparser.interpreter.UnlimitedStringValue
import com.telbetix.rpgparser.interpreter.Value
import java.math.BigDecimal

/** A value is written as a two-character kind tag and its text: "S:" fixed string, "V:" varying, "U:" unlimited, "I:", "D:", "B:", "T:" data structure. */
object ValueSerializer {
    @JvmStatic
    fun encode(value: Value): String = when (value) {
        is DataStructValue -> "T:" + value.value
        is StringValue -> (if (value.varying) "V:" else "S:") + value.value
        is UnlimitedStringValue -> "U:" + value.value
        is IntValue -> "I:" + value.value
        is NumberValue -> "D:" + value.bigDecimal.toPlainString()
        is BooleanValue -> "B:" + value.value
        else -> throw IllegalArgumentException("Cannot encode $value")
    }

    @JvmStatic
    fun decode(encoded: String): Value {
        val text = encoded.substring(2)
        return when (encoded.take(2)) {
            "T:" -> DataStructValue(text)
            "S:" -> StringValue(text, false)
            "V:" -> StringValue(text, true)
            "U:" -> UnlimitedStringValue(text)
            "I:" -> IntValue(text.toLong())
            "D:" -> DecimalValue(BigDecimal(text))
            "B:" -> BooleanValue(text.toBoolean())
            else -> throw IllegalArgumentException("Not an encoded value: $encoded")
        }
    }
}
