package com.telbetix.kokos.polyglot.rpg.utils;

import com.telbetix.rpgparser.interpreter.DataStructValue;
import com.telbetix.rpgparser.interpreter.FieldDefinition;
import com.telbetix.rpgparser.interpreter.Type;
import com.telbetix.rpgparser.interpreter.Value;

/**
 * Builds a data structure value of a given size (blank at start) by writing its subfields, each encoded as its type
 * stores it, from start (inclusive) to end (exclusive).
 */
public class DataStructValueFactory {
    private final DataStructValue dataStructValue;

    private DataStructValueFactory(int size) {
        dataStructValue = DataStructValue.blank(size);
    }

    public static DataStructValueFactory createFactory(int size) {
        return new DataStructValueFactory(size);
    }

    public void addField(String name, Type type, Value value, int start, int end) {
        dataStructValue.set(new FieldDefinition(name, type, start, end), value);
    }

    public DataStructValue getDataStructValue() {
        return dataStructValue;
    }
}
