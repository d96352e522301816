/*
 * Immutable pair of a method name and its message text.
 */
package com.Melberel.EnJet.storage;

public class ValidMessage {
    public final String method;
    public final String message;

    public ValidMessage(String method, String message) {
        this.method = method;
        this.message = message;
    }
}
