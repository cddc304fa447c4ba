package com.weltadex.common.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Locale;

public class UtilMethods {

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * File name of a service's icon on the content server: the name in lower case with
     * everything but letters and digits left out, e.g. "Prime Video" gives "primevideo".
     */
    public static String getServiceImgName(String serviceName) {
        return serviceName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * getIdentifier looks the name up at run time and returns 0 when no such resource exists.
     */
    public static int getStringId(Context context, String name, String packageName) {
        return context.getResources().getIdentifier(name, "string", packageName);
    }

    public static int getResId(Context context, String name, String packageName) {
        return context.getResources().getIdentifier(name, "id", packageName);
    }

    /**
     * Makes the list as tall as all its rows and dividers, so that it shows whole inside a
     * scrolling parent.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        // Rows are measured without a height limit, so each one reports its full height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh view for every row.
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // There are only count - 1 dividers, because they sit between rows. For example, 3 rows of
        // 48 px with 2 px dividers give 148. An empty adapter gives 0.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }
}
