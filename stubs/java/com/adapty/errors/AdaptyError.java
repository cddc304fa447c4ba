/* Stand-in for the billing SDK, which the registry does not serve. With no store here it answers unpaid: no paywall and a failed purchase, unless a test's own call says otherwise. */
package com.adapty.errors;

public class AdaptyError extends Exception {
    public AdaptyError(String message) {
        super(message, new IllegalStateException(message));
    }

    /**
     * Always an IllegalStateException with the same message here, unlike Adapty's underlying
     * cause.
     */
    public Throwable getOriginalError() {
        return getCause();
    }
}
