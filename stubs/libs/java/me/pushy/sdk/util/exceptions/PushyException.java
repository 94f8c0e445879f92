// Stand-in for Pushy's PushyException: the checked error of Pushy.register.
package me.pushy.sdk.util.exceptions;

public class PushyException extends Exception {
    public PushyException(String message) {
        super(message);
    }
}
