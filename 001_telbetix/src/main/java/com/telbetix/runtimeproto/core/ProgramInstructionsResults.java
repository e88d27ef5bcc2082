/*
 * Timing and output record for one stretch of execution. The begin time is taken at construction,
 * while the end time and elapsed milliseconds are set only by timeStampExecutionEnded, and results
 * keep insertion order. Program's file-driven runs create one TIME record and add it to the
 * context's list when the run ends or fails.
 */
package com.telbetix.runtimeproto.core;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ProgramInstructionsResults {

    private Instruction instructionType;
    private Instant timeBegin;
    private Instant timeEnd;
    /**
     * Stays 0, with timeEnd null, until timeStampExecutionEnded is called.
     */
    private long timeElapsed;
    private Map<String, String> results;
    private List<String> logs;

    public ProgramInstructionsResults(Instruction instructionType) {
        this.instructionType = instructionType;
        this.timeBegin = Instant.now();
        this.results = new LinkedHashMap<>();
        this.logs = new ArrayList<>();
    }

    public Instruction getInstructionType() {
        return this.instructionType;
    }

    public Map<String, String> getResults() {
        return results;
    }

    public void setResults(Map<String, String> results) {
        this.results = results;
    }

    public List<String> getLogs() {
        return logs;
    }

    public void setLogs(List<String> logs) {
        this.logs = logs;
    }

    public Instant getTimeBegin() {
        return this.timeBegin;
    }

    public Instant getTimeEnd() {
        return this.timeEnd;
    }

    /**
     * A second call moves the end time and recomputes the elapsed time from the same begin time.
     */
    public void timeStampExecutionEnded() {
        this.timeEnd = Instant.now();
        this.timeElapsed = Duration.between(timeBegin, timeEnd).toMillis();
    }

    @Override
    public String toString() {
        String resultsToString = results.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining(", "));

        // Produces, for example, Type: TIME - Results: a=1, b=2 - Begin: ... - End: ... - Elapsed:
        // 12ms - Log: [...], with End printed as null before stamping.
        return String.format("Type: %1$s - Results: %2$s - Begin: %3$s - End: %4$s - Elapsed: %5$sms - Log: %6$s", 
                instructionType, resultsToString, timeBegin, timeEnd, timeElapsed, logs);
    }

    public long getTimeElapsed() {
        return timeElapsed;
    }

}
