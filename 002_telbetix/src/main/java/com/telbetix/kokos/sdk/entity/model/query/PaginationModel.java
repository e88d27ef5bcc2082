/*
 * Holds cursor-based paging state: an opaque cursor, a direction that defaults to NEXT and a
 * limit. parse reads PAGINATION(...) key/value text through RegexManager, and toFunSyntax writes
 * the state back in that form. encode and decode turn a map of column values into a URL-safe
 * Base64 cursor of "key=value;..." and back again. resolveSortKeys builds the list of sort columns
 * for the query. isGreaterThan picks the comparison direction against the cursor values for each
 * column.
 */
package com.telbetix.kokos.sdk.entity.model.query;

import com.telbetix.kokos.sdk.entity.model.query.enums.Order;
import com.telbetix.kokos.sdk.entity.model.query.enums.PaginationDirection;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PaginationModel {

    public static final String PAGINATION = "PAGINATION";
    public static final String CURSOR = "CURSOR";
    private static final String DIRECTION = "DIRECTION";
    private static final String LIMIT = "LIMIT";
    private static final String ENTRY_DELIMITER = ";";
    private static final String KEY_VALUE_DELIMITER = "=";

    private String cursor;
    private PaginationDirection direction;
    private Integer limit;

    /**
     * The limit stays null here. Only parse fills in the default of 20.
     */
    public PaginationModel() {
        this.direction = PaginationDirection.NEXT;
    }

    public PaginationModel(String cursor, PaginationDirection direction, Integer limit) {
        this.cursor = cursor;
        // The constructor and setDirection both turn a null direction into NEXT, so objects built
        // through them always have a direction.
        this.direction = direction == null ? PaginationDirection.NEXT : direction;
        this.limit = limit;
    }

    public String getCursor() {
        return cursor;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public PaginationDirection getDirection() {
        return direction;
    }

    public void setDirection(PaginationDirection direction) {
        this.direction = direction == null ? PaginationDirection.NEXT : direction;
    }

    public boolean hasCursor() {
        return this.cursor != null && !this.cursor.isBlank();
    }

    public boolean isForward() {
        return this.direction == null || this.direction == PaginationDirection.NEXT;
    }

    /**
     * Entries are written in the map's iteration order, and a null value becomes an empty string.
     * For example, {id=5, name=a} becomes "id=5;name=a", which is then Base64-encoded with the URL
     * alphabet and no padding. A null or empty map gives null. decode splits on ";", so a value
     * that contains ";" comes back as separate entries.
     */
    public static String encode(Map<String, Object> keyValues) {
        if (keyValues == null || keyValues.isEmpty()) {
            return null;
        }

        StringBuilder raw = new StringBuilder();
        for (Map.Entry<String, Object> entry : keyValues.entrySet()) {
            if (!raw.isEmpty()) {
                raw.append(ENTRY_DELIMITER);
            }
            raw.append(entry.getKey()).append(KEY_VALUE_DELIMITER)
                .append(entry.getValue() == null ? "" : entry.getValue());
        }

        return Base64.getUrlEncoder().withoutPadding()
            .encodeToString(raw.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Blank text gives null. A missing LIMIT becomes 20, a missing DIRECTION becomes NEXT, and a
     * missing CURSOR leaves the cursor null. valueOf needs the exact enum name and throws
     * IllegalArgumentException for any other text. A non-numeric limit throws
     * NumberFormatException.
     */
    public static PaginationModel parse(String fun) {
        if (fun == null || fun.isBlank()) {
            return null;
        }

        Map<String, String> params = RegexManager.parseKeyValueBetweenBrackets(fun);
        PaginationModel paginationModel = new PaginationModel();
        paginationModel.setCursor(params.get(CURSOR));
        paginationModel
            .setDirection(params.containsKey(DIRECTION) ? PaginationDirection.valueOf(params.get(DIRECTION))
                : PaginationDirection.NEXT);
        paginationModel.setLimit(params.containsKey(LIMIT) ? Integer.parseInt(params.get(LIMIT)) : 20);

        return paginationModel;
    }

    /**
     * For cursor "abc", limit 10 and direction NEXT, this gives "PAGINATION(CURSOR(abc) LIMIT(10)
     * DIRECTION(NEXT))". A blank cursor is left out. A null or non-positive limit is also left
     * out, and parse then reads it back as 20.
     */
    public static String toFunSyntax(PaginationModel paginationModel) {
        if (paginationModel == null) {
            return "";
        }

        List<String> expressions = new ArrayList<>();
        if (paginationModel.getCursor() != null && !paginationModel.getCursor().isBlank()) {
            expressions.add(CURSOR + "(" + paginationModel.getCursor() + ")");
        }
        if (paginationModel.getLimit() != null && paginationModel.getLimit() > 0) {
            expressions.add(LIMIT + "(" + paginationModel.getLimit() + ")");
        }
        if (paginationModel.getDirection() != null) {
            expressions.add(DIRECTION + "(" + paginationModel.getDirection().name() + ")");
        }

        return PAGINATION + "(" + String.join(" ", expressions) + ")";
    }

    /**
     * Reverses encode into an insertion-ordered map of String values, so numbers come back as
     * text. Blank input gives an empty map. Text that is not valid Base64 makes the decoder throw
     * IllegalArgumentException.
     */
    public static Map<String, String> decode(String cursor) {
        Map<String, String> values = new LinkedHashMap<>();
        if (cursor == null || cursor.isBlank()) {
            return values;
        }

        String decoded = new String(Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8);
        for (String entry : decoded.split(ENTRY_DELIMITER)) {
            if (entry.isBlank()) {
                continue;
            }
            // An entry is split at its first "=", so "a=b=c" gives key "a" with value "b=c". An
            // entry with no "=" is dropped.
            int idx = entry.indexOf(KEY_VALUE_DELIMITER);
            if (idx > -1) {
                values.put(entry.substring(0, idx), entry.substring(idx + 1));
            }
        }
        return values;
    }

    /**
     * The given keys (a copy) followed by the default key ascending, unless it is null or already
     * among them, so that rows equal on every given key still have a fixed order for the cursor.
     */
    public static List<OrderByModel> resolveSortKeys(List<OrderByModel> orderByConditions, String defaultPrimaryKey) {
        // The list is copied so the caller's list is never changed when the default key is
        // appended.
        List<OrderByModel> keys = orderByConditions == null ? new ArrayList<>() : new ArrayList<>(orderByConditions);
        if ((defaultPrimaryKey == null && !keys.isEmpty()) || keys.stream().anyMatch(k -> k.getOav().equals(defaultPrimaryKey))) {
            return keys;
        }
        OrderByModel defaultSortKey = new OrderByModel();
        defaultSortKey.setOav(defaultPrimaryKey);
        defaultSortKey.setOrder(Order.ASC);
        keys.add(defaultSortKey);
        return keys;
    }

    /**
     * Returns true when rows after the cursor have larger column values. That holds for NEXT over
     * an ascending column and for the other direction over a descending one. NEXT over a
     * descending column gives false. A null order counts as ascending, which matches the ASC order
     * resolveSortKeys gives the default key.
     */
    public boolean isGreaterThan(Order columnOrder) {
        boolean ascending = columnOrder == null || columnOrder == Order.ASC;
        return this.isForward() == ascending;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    /**
     * The builder starts with direction NEXT. Passing null to direction() still ends as NEXT,
     * because build goes through the constructor.
     */
    public static final class Builder {
        private String cursor;
        private PaginationDirection direction = PaginationDirection.NEXT;
        private Integer limit;

        private Builder() {
        }

        public Builder cursor(String cursor) {
            this.cursor = cursor;
            return this;
        }

        public Builder direction(PaginationDirection direction) {
            this.direction = direction;
            return this;
        }

        public Builder limit(Integer limit) {
            this.limit = limit;
            return this;
        }

        public PaginationModel build() {
            return new PaginationModel(cursor, direction, limit);
        }
    }
}
