/* Stand-in for the ad SDK's public API, which the registry does not serve: every ad fills at once with a blank placeholder and nothing goes to the network. */
package com.cleversolutions.ads;

public interface InitializationListener {
    void onCASInitialized(InitialConfiguration configuration);
}
