package com.telbetix.kokos.sdk.events.model;

/**
 * The enum unifies the responses that are handled by the business logic when an event is sent through the message broker.
 * <ul>
 *     <li>SUCCESS -> operation successfully completed</li>
 *     <li>FALUIRE -> business logic method did not attain its ascribed duty</li>
 *     <li>UNAUTH -> not authorised to send message</li>
 * </ul>
 */
public enum TelbetixBusinessLevelData {
    /**
     * Jackson reads and writes these constant names by default, so renaming one changes the value
     * on the wire.
     */
    SUCCESS, FALUIRE, UNAUTH
}
