/* Stand-in for the ad SDK's public API, which the registry does not serve: every ad fills at once with a blank placeholder and nothing goes to the network. */
package com.cleversolutions.ads;

public class InitialConfiguration {
    private final String error;
    private final MediationManager manager;

    public InitialConfiguration(String error, MediationManager manager) {
        this.error = error;
        this.manager = manager;
    }

    /** Null when the SDK initialised. */
    public String getError() {
        return error;
    }

    public MediationManager getManager() {
        return manager;
    }
}
