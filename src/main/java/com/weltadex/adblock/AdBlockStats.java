/*
 * Activity that shows ad block statistics. It inflates the layout whose id arrives in the "layout"
 * intent extra and looks up its views by resource name. It then reads one JSON string from ActAPI
 * and fills two lists and two totals, blocked and passed. A close button finishes the activity,
 * and a card opens WebViewController at the "adblock_website" string resource. Statistics are read
 * once, in onCreate, and are not refreshed while the screen stays open.
 */
package com.weltadex.adblock;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.weltadex.common.util.UtilMethods;
import com.weltadex.common.util.WebViewController;
import com.weltadex.dash.actclient.ActAPI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class AdBlockStats extends AppCompatActivity {

    private static final String TAG = "ActAdBlockStats";

    TextView blockedCountView;
    TextView passedCountView;

    ListView adBlockListView;
    ListView adPassListView;

    CardView globalAdBlockCard;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry extras with an int "layout"; the same bundle later supplies
        // "webview_layout" when the card is tapped.
        final Bundle bundle = getIntent().getExtras();
        setContentView(bundle.getInt("layout"));

        // Views are looked up by name through getView, so the layout must define each of these
        // ids.
        blockedCountView = (TextView) getView("total_blocked_count");
        passedCountView = (TextView) getView("total_passed_count");
        globalAdBlockCard = (CardView) getView("global_adblock_more_info");

        adBlockListView = (ListView) getView("ad_block_list");
        adPassListView = (ListView) getView("ad_pass_list");


        final ImageView ivClose = (ImageView) getView("action_close");
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        globalAdBlockCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The web view gets its own layout id, a fixed title and the URL text from the
                // string resource.
                Intent webIntent = new Intent(getApplicationContext(), WebViewController.class);
                webIntent.putExtra("layout", bundle.getInt("webview_layout"));
                webIntent.putExtra("title", "About Global Ad Block");

                webIntent.putExtra("url",getString(UtilMethods.getStringId(getApplicationContext(), "adblock_website", getPackageName())));
                startActivity(webIntent);
            }
        });

        updateAdBlockStatsJSON();
    }
    /**
     * Turns the name into a resource id in this package, then finds that view in the current
     * layout.
     */
    private View getView(String var) {
        return findViewById(UtilMethods.getResId(getApplicationContext(), var, getPackageName()));
    }

    /**
     * Expects an object whose optional "adblock_blocked" and "adblock_passed" members map each key
     * to a count given as a string. For example, {"adblock_blocked":{"a":"3","b":"2"}} gives rows
     * "a (3)" and "b (2)", the text "(5 blocked)", a hidden pass list and "(0 passed)".
     */
    private void updateAdBlockStatsJSON() {
        long blockedCount = 0;
        long passedCount = 0;
        try {
            JSONObject adBlockStats = new JSONObject(ActAPI.actGetAdBlockStats());
            Log.d(TAG, adBlockStats.toString());
            if (adBlockStats.has("adblock_blocked")) {
                JSONObject blocked = adBlockStats.getJSONObject("adblock_blocked");
                List<String> adBlockStatsList = new ArrayList<String>();
                for (Iterator<String> iter = blocked.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    String count = blocked.getString(key);
                    // Long.parseLong throws on a non-numeric count; the catch below then logs it
                    // and stops, so views after this point keep their earlier text.
                    blockedCount = blockedCount + Long.parseLong(count);
                    adBlockStatsList.add(key + " (" + count + ")");
                }
                adBlockListView.setVisibility(View.VISIBLE);
                // The row layout comes from the "adlist_item" extra, falling back to the
                // platform's simple_list_item_1; either layout must contain android.R.id.text1.
                adBlockListView.setAdapter(new ArrayAdapter<String>(getApplicationContext(), getIntent().getIntExtra("adlist_item", android.R.layout.simple_list_item_1), android.R.id.text1, adBlockStatsList.toArray(new String[0])));
                // Called after the adapter is set, so the rows it measures already exist.
                UtilMethods.setListViewHeightBasedOnChildren(adBlockListView);
            } else {
                // A missing section hides its list, and its total stays 0.
                adBlockListView.setVisibility(View.GONE);
            }
            blockedCountView.setText("(" + blockedCount + " blocked)");
            if (adBlockStats.has("adblock_passed")) {
                JSONObject passed = adBlockStats.getJSONObject("adblock_passed");
                List<String> adPassStatsList = new ArrayList<String>();
                for (Iterator<String> iter = passed.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    String count = passed.getString(key);
                    adPassStatsList.add(key + " (" + count + ")");
                    passedCount = passedCount + Long.parseLong(count);
                }
                adPassListView.setVisibility(View.VISIBLE);
                adPassListView.setAdapter(new ArrayAdapter<String>(getApplicationContext(), getIntent().getIntExtra("adlist_item", android.R.layout.simple_list_item_1), android.R.id.text1, adPassStatsList.toArray(new String[0])));
                UtilMethods.setListViewHeightBasedOnChildren(adPassListView);
            } else {
                adPassListView.setVisibility(View.GONE);
            }
            passedCountView.setText("(" + passedCount + " passed)");
        } catch (Exception e) {
            // Any failure, including malformed JSON, is logged, and the screen keeps whatever was
            // set before the failure.
            Log.e(TAG, "Error opening stats");
            Log.e(TAG, e.toString());
        }
    }

}
