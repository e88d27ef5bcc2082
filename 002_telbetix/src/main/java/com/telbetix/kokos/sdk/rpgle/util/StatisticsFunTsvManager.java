package com.telbetix.kokos.sdk.rpgle.util;

import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Writes the row of one FUN run to a statistics TSV file: when, the FUN, whether it ran to the
 * end, the statements run (empty when not counted) and the warnings; a new file first gets the
 * header.
 */
public class StatisticsFunTsvManager implements AutoCloseable {
    private final FileWriter writer;
    private final String fun;

    public StatisticsFunTsvManager(FileWriter writer, String fun, boolean isNew) throws IOException {
        this.writer = writer;
        this.fun = fun;
        if (isNew) {
            writer.write("time\tfun\texecuted\tstatements\twarnings\n");
        }
    }

    public void append(boolean executed, Long statements, ArrayList<String> warnings) throws IOException {
        writer.write(String.join("\t", LocalDateTime.now().toString(), fun.replaceAll("[\t\r\n]", " "),
                String.valueOf(executed), Objects.toString(statements, ""), String.join("; ", warnings)) + "\n");
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }
}
