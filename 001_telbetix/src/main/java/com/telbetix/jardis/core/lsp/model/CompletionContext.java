/*
 * Holds the trigger kind of a completion request as a nullable Integer that stays null until set.
 */
package com.telbetix.jardis.core.lsp.model;

public class CompletionContext {
    private Integer triggerKind;

    public Integer getTriggerKind() {
        return triggerKind;
    }

    public void setTriggerKind(Integer triggerKind) {
        this.triggerKind = triggerKind;
    }

    @Override
    public String toString() {
        return "CompletionContext{" +
                "triggerKind=" + triggerKind +
                '}';
    }
}
