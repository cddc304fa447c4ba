/* Stand-in for the billing SDK, which the registry does not serve. With no store here it answers unpaid: no paywall and a failed purchase, unless a test's own call says otherwise. */
package com.adapty.models;

public class AdaptyPaywallProduct {
    private final Price price;

    public AdaptyPaywallProduct(String localizedPrice) {
        price = new Price(localizedPrice);
    }

    public Price getPrice() {
        return price;
    }

    public static class Price {
        private final String localizedString;

        Price(String localizedString) {
            this.localizedString = localizedString;
        }

        public String getLocalizedString() {
            return localizedString;
        }
    }
}
