/*
 * Shows an onboarding paywall with three subscription plans and starts the purchase of the plan
 * the user picks. onCreate fetches the Adapty paywall and then its products, storing the list and
 * filling the three price labels from its first three entries. The plan click handlers set
 * selectedPlan to 0, 1 or 2 and highlight that tile, and Subscribe uses the same index to pick the
 * product from paywallProducts. Closing, the free option and a successful purchase all end in
 * CloseOnboarding, which opens MainActivity and finishes this screen. Each user action is also
 * reported to AppMetrica as a named event.
 */
package com.valtavo.beltedex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.adapty.Adapty;
import com.adapty.errors.AdaptyError;
import com.adapty.models.AdaptyPaywall;
import com.adapty.models.AdaptyPaywallProduct;
import com.adapty.models.AdaptyProfile;
import com.adapty.utils.AdaptyResult;

import io.appmetrica.analytics.AppMetrica;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnBoardingActivity extends AppCompatActivity {

    LinearLayout plan1Layout;
    LinearLayout plan2Layout;
    LinearLayout plan3Layout;

    TextView price1View;
    TextView price2View;
    TextView price3View;

    /**
     * Index into paywallProducts for the purchase; it starts at 1, the second product, until a
     * plan tile is tapped.
     */
    int selectedPlan = 1;
    /**
     * Stays null until the products request succeeds, so a failed paywall or products request
     * leaves Subscribe only reporting an event.
     */
    List paywallProducts;

    /**
     * setBackground can replace a view's padding with the drawable's own, so each plan click
     * handler calls this after swapping backgrounds to restore a uniform 16dp.
     */
    private void SetPadding()
    {
        float density = getResources().getDisplayMetrics().density;
        // Converts 16dp to pixels and rounds to nearest: at density 2.75 this is 44.0 + 0.5,
        // truncated to 44.
        int padding = (int)(16 * density + 0.5f);
        plan1Layout.setPadding(padding, padding, padding, padding);
        plan2Layout.setPadding(padding, padding, padding, padding);
        plan3Layout.setPadding(padding, padding, padding, padding);
    }


    /**
     * The view argument is not read, which lets the purchase callback call this with null.
     */
    public void CloseOnboarding(View view)
    {
        AppMetrica.reportEvent("close_onboarding");
        Intent intent = new Intent(this, MainActivity.class);
        this.startActivity(intent);
        finish();
    }

    public void Subscribe(View view)
    {
        AppMetrica.reportEvent("subscribe_click");

        // Products are loaded in onCreate
        if (paywallProducts != null)
        {
            // Make purchase
            AdaptyPaywallProduct product = (AdaptyPaywallProduct)paywallProducts.get(selectedPlan);
            // On success the screen closes before the event is reported; on error the user stays
            // on the paywall and can pick again.
            Adapty.makePurchase(this, product, result -> {
                if (result instanceof AdaptyResult.Success) {
                    AdaptyProfile value = ((AdaptyResult.Success<AdaptyProfile>) result).getValue();
                    CloseOnboarding(null);
                    Map<String, Object> eventParameters = new HashMap<>();
                    eventParameters.put("suscribe_type", selectedPlan);
                    AppMetrica.reportEvent("subscribe_success");
                } else if (result instanceof AdaptyResult.Error) {
                    AdaptyError error = ((AdaptyResult.Error) result).getError();
                    Map<String, Object> eventParameters = new HashMap<>();
                    eventParameters.put("error", error);
                    AppMetrica.reportEvent("adapty_purchase_error", eventParameters);
                    AppMetrica.reportError("adapty_error", error.getOriginalError());
                }
            });
        }
        else
        {
            AppMetrica.reportEvent("subscribe_click_not_load_products");
        }
    }

    /**
     * Each of the three handlers selects one plan and shows it with the selected background while
     * the other two get the plain one.
     */
    public void Subscribe1Click(View view)
    {
        selectedPlan = 0;
        plan1Layout.setBackground(ContextCompat.getDrawable(this, R.drawable.subscribe_plan_back_selected));
        plan2Layout.setBackground(ContextCompat.getDrawable(this, R.drawable.subscribe_plan_back));
        plan3Layout.setBackground(ContextCompat.getDrawable(this, R.drawable.subscribe_plan_back));
        SetPadding();
    }

    public void Subscribe2Click(View view)
    {
        selectedPlan = 1;
        plan1Layout.setBackground(ContextCompat.getDrawable(this, R.drawable.subscribe_plan_back));
        plan2Layout.setBackground(ContextCompat.getDrawable(this, R.drawable.subscribe_plan_back_selected));
        plan3Layout.setBackground(ContextCompat.getDrawable(this, R.drawable.subscribe_plan_back));
        SetPadding();
    }

    public void Subscribe3Click(View view)
    {
        selectedPlan = 2;
        plan1Layout.setBackground(ContextCompat.getDrawable(this, R.drawable.subscribe_plan_back));
        plan2Layout.setBackground(ContextCompat.getDrawable(this, R.drawable.subscribe_plan_back));
        plan3Layout.setBackground(ContextCompat.getDrawable(this, R.drawable.subscribe_plan_back_selected));
        SetPadding();
    }

    public void UseFree(View view)
    {
        AppMetrica.reportEvent("use_free_click");
        CloseOnboarding(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_onboarding);
        plan1Layout = findViewById(R.id.plan1_layout);
        plan2Layout = findViewById(R.id.plan2_layout);
        plan3Layout = findViewById(R.id.plan3_layout);

        price1View = findViewById(R.id.price1_view);
        price2View = findViewById(R.id.price2_view);
        price3View = findViewById(R.id.price3_view);

        // The products request is nested in the paywall callback because it needs the fetched
        // paywall object.
        Adapty.getPaywall("default_paywall", "en", result -> {
            if (result instanceof AdaptyResult.Success) {
                AdaptyPaywall value = ((AdaptyResult.Success<AdaptyPaywall>) result).getValue();
                Adapty.getPaywallProducts(value, productsResult -> {
                    if (productsResult instanceof AdaptyResult.Success) {
                        paywallProducts = ((AdaptyResult.Success<List<AdaptyPaywallProduct>>) productsResult).getValue();

                        // Assumes the product list has at least three entries; a shorter list
                        // makes get throw IndexOutOfBoundsException inside this callback.
                        price1View.setText(((AdaptyPaywallProduct)paywallProducts.get(0)).getPrice().getLocalizedString() );
                        price2View.setText(((AdaptyPaywallProduct)paywallProducts.get(1)).getPrice().getLocalizedString() );
                        price3View.setText(((AdaptyPaywallProduct)paywallProducts.get(2)).getPrice().getLocalizedString() );

                    } else if (productsResult instanceof AdaptyResult.Error) {
                        // No event is reported on this path, and paywallProducts keeps its null
                        // value.
                        AdaptyError error = ((AdaptyResult.Error) productsResult).getError();
                    }
                });
            } else if (result instanceof AdaptyResult.Error) {
                AdaptyError error = ((AdaptyResult.Error) result).getError();
                Map<String, Object> eventParameters = new HashMap<>();
                eventParameters.put("error", error.toString());
                AppMetrica.reportEvent("adapty_paywall_error", eventParameters);
                AppMetrica.reportError("adapty_error", error.getOriginalError());
            }});
    }
}
