package com.telbetix.kokos.sdk.util;

import java.util.Map;

public class UpdatePayloadUtils {

    /**
     * The values of an input panel update, INPUT "BEFORE(Name(a) …) AFTER(Name(b) …)": either
     * part may be missing (empty map).
     */
    public static UpdatePayload parseUpdateString(String input) {
        Map<String, String> parts = RegexManager.parseKeyValueBetweenBrackets(input);
        return new UpdatePayload(RegexManager.parseKeyValueBetweenBrackets(parts.get("BEFORE")),
                RegexManager.parseKeyValueBetweenBrackets(parts.get("AFTER")));
    }

    public record UpdatePayload(Map<String, String> before, Map<String, String> after) {
        public Map<String, String> getBefore() {
            return before;
        }

        public Map<String, String> getAfter() {
            return after;
        }
    }
}
