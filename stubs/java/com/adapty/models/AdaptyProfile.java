/* Stand-in for the billing SDK, which the registry does not serve. With no store here it answers unpaid: no paywall and a failed purchase, unless a test's own call says otherwise. */
package com.adapty.models;

/**
 * Empty here; Adapty's profile carries access levels.
 */
public class AdaptyProfile {
}
