/*
 * Decides whether a WebView request should be blocked as an ad, using a host set plus a regex and
 * a list of offsite referer entries. init() loads the host set on a background task, from cached
 * files if both exist and otherwise from the bundled asset. It also requests a JSON configuration
 * that replaces and persists the regex and offsite list, and downloads new list files into the
 * cache for a later init(). isAd() allows everything until a loader sets the shared static ready
 * flag, then runs its rules in order and stops at the first match. The host set and the ready flag
 * are static, so every instance and background task shares them.
 */
package com.weltadex.adblock;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.weltadex.common.util.TinyDB;
import com.weltadex.dash.actclient.ActAPI;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import okhttp3.HttpUrl;

import org.json.JSONObject;

/*
* helper class for adblock functionality in webviews.
* usage:
* a) call init() when application starts (or in MyApplication object)
* b) check is ready by using isAdBlockInit()
* c) check if adblocking can be triggered on WebViewClient.shouldInterceptRequest using isAd()
*    and return createEmptyResource() for blocked requests
* */
public class AdBlocker {

    private static final String TAG = "ADBLOCKER";

    // Set of hosts treated as ad hosts
    private static final Set<String> AD_HOSTS = new HashSet<>();
    private static final Set<String> URL_LIST = new HashSet<>();
    private static final String AD_DOMAINS_FILE = "ad_domain_list.txt";
    private static final String AD_HOSTS_FILE = "ad_host_list.txt";
    private static final String CONTENT_CONFIG_FILE = "adblock_config.json";
    private static final String BASE_CONTENT_URL = "https://content.provider.example/content-resources/";

    /**
     * Static and set only by the loaders, so isAdBlockInit() and isAd() depend on background
     * loading and not on any one instance.
     */
    private static boolean isAdListsReady;

    private RequestQueue requestQueue;
    /**
     * Assigned in init(), so getInstance() returns null until init() has run on some instance.
     */
    private static AdBlocker mInstance;
    private Context mContext;

    private TinyDB tinyDB;

    //configuration values
    private String regexPattern;
    private ArrayList<String> exceptionsList = new ArrayList<>();
    private ArrayList<String> offsiteList = new ArrayList<>();
    Pattern compiledPattern;

    /**
     * Gives the WebView a zero-length text/plain body, so a blocked request completes without
     * going to the network.
     */
    public static WebResourceResponse createEmptyResource() {
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
    }

    private static String[] getAdHosts(){
        return AD_HOSTS.toArray(new String[0]);
    }

    private static String[] getUrlList(){
        return URL_LIST.toArray(new String[0]);
    }

    public String[] getExceptionsArray(){
        return exceptionsList.toArray(new String[exceptionsList.size()]);
    }

    private void addToRequestQueue(Request req, String tag) {
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    /**
     * The queue is created lazily from mContext, so it cannot be used before init() has set the
     * context.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(mContext);
        }
        return requestQueue;
    }

    /**
     * Checks the host and then each shorter dotted suffix by recursion: for a.b.ads.com it checks
     * a.b.ads.com, b.ads.com and ads.com, then stops at com because a part with no dot is never
     * looked up. A host ending in a dot, such as x., returns false once the dot is the last
     * character.
     */
    private boolean isAdHost(String host) {
        int index;
        if (TextUtils.isEmpty(host)) {
            Log.e(TAG, "empty host file");
            return false;
        } else {
            index = host.indexOf(".");
            if (index >= 0) {
                if (AD_HOSTS.contains(host))
                    return true;
                if (index + 1 < host.length())
                    return isAdHost(host.substring(index + 1));
                return false;
            } else
                return false;
        }
    }

    /**
     * Drops the first and last character of each entry before the substring test, the same
     * trimming isOffsiteURL applies to quoted config entries.
     */
    private boolean isInUrlList(String url) {
        if (URL_LIST.size()==0) return false;
        boolean foundURL = false;
        for(String item : URL_LIST) {
            String itemx = item.substring(1,item.length() -1);
            if(url.contains(itemx)){
                foundURL = true;
                break;
            }
        }
        if(foundURL){
            Log.d(TAG, "matched url list: " + url);
        }
        return foundURL;
    }

    /**
     * Uses find(), so the pattern only has to match part of the URL. An empty saved pattern leaves
     * compiledPattern unset, and the method then returns false.
     */
    private boolean isMatchesRegex(String tmpURL){
        if(!regexPattern.equalsIgnoreCase("") && compiledPattern != null) {
            Matcher matcher =   compiledPattern.matcher(tmpURL);
            boolean matches = matcher.find();
            if(matches) {
                Log.d(TAG, "matched regex: " + tmpURL);
            }
            return matches;
        } else {
            if(compiledPattern == null) {
                Log.e(TAG, "regex pattern is null");
                return false;
            }
        }
        return false;
    }

    /**
     * Blocks a request whose Referer contains an offsite entry while its own URL contains none. It
     * works on a copy, so both loops see the same entries even if the config response replaces
     * offsiteList in the meantime.
     */
    private boolean isOffsiteURL(WebResourceRequest request){
        if (!request.getRequestHeaders().containsKey("Referer")) return false;
        String tmpReferer = request.getRequestHeaders().get("Referer");
        boolean isOffSite = false;
        ArrayList<String> tmpList = new ArrayList<>(offsiteList);
        for(String item : tmpList){
            // Entries keep the quotes left by the config split: "a.com" with its quotes becomes
            // a.com here.
            String itemx = item.substring(1,item.length() -1);
            if(tmpReferer.contains(itemx)){
                isOffSite = true;
                break;
            }
        }
        if(isOffSite){
            for(String item : tmpList){
                String itemx = item.substring(1,item.length() -1);
                if(request.getUrl().toString().contains(itemx)){
                    isOffSite = false;
                    break;
                }
            }

        }
        return isOffSite;
    }

    /**
     * Must run before isAd() can block anything. It sets the shared instance, clears the ready
     * flag, restores the saved regex and offsite list, starts list loading and then requests fresh
     * configuration.
     */
    public void init(Context context) {
        tinyDB = new TinyDB(context);
        mContext = context;
        mInstance = this;
        isAdListsReady = false;

        // load configuration defaults
        regexPattern = tinyDB.getString("saved_regex_pattern");
        offsiteList = tinyDB.getListString("saved_offsite_list");
        // Only a non-empty saved pattern is compiled, so a first launch has no regex rule until
        // the server config arrives.
        if(!regexPattern.equalsIgnoreCase("")) {
            compiledPattern = Pattern.compile(regexPattern);
        }
        boolean isNewLaunch = false;
        try {
            File file = new File(mContext.getCacheDir().toString() + "/" + AD_HOSTS_FILE);
            // Both cached list files must exist to take the cache path. If either is missing, only
            // the bundled host asset is loaded.
            if(!file.exists() || !new File(mContext.getCacheDir(), AD_DOMAINS_FILE).exists()) {
                isNewLaunch = true;
            }
        } catch(Exception e) {
            Log.e(TAG, e.toString());
            isNewLaunch = true;
        }

        if(isNewLaunch){
            Log.d(TAG, "reading ad block list from assets folder");
            new fetchFromAssets(mContext).execute();
        } else {
            Log.d(TAG, "reading ad block list from saved cache file");
            // AsyncTask.execute() runs tasks one after another on its default serial executor, so
            // the host file is read before the domain file task sets the ready flag.
            new fetchFromLocal(mContext, 0).execute(); // reads ad_host_list
            new fetchFromLocal(mContext, 1).execute(); // reads ad_domain_list
        }


        //fetch configuration
        StringRequest adBlockConfigJSON = new StringRequest
                (Request.Method.GET, BASE_CONTENT_URL + CONTENT_CONFIG_FILE,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String responseText) {
                                Log.d(TAG, responseText);
                                try {
                                    JSONObject response = new JSONObject(responseText);
                                    regexPattern = response.getString("URLRegEx");
                                    // OffsiteHostArray is a JSON array string that is cut by hand.
                                    // For ["a.com","b.net"], the brackets are removed and the rest
                                    // is split on commas into "a.com" and "b.net" with their
                                    // quotes. For [], the split gives one empty string, which the
                                    // next line removes.
                                    offsiteList = new ArrayList<>(
                                            Arrays.asList(response.getString("OffsiteHostArray")
                                                    .substring(1,response.getString("OffsiteHostArray").length()-1)
                                                    .split(",")));
                                    offsiteList.remove("");

                                    compiledPattern = Pattern.compile(regexPattern);
                                    // Persisting the pattern and list lets the next init() use
                                    // them before this request completes.
                                    tinyDB.putString("saved_regex_pattern", regexPattern);
                                    tinyDB.putListString("saved_offsite_list", offsiteList);

                                    // These downloads only write files into the cache. The
                                    // in-memory host set is not reloaded until a later init()
                                    // reads them.
                                    new updateFromServer(mContext, response.getString("HostsFile")).execute();
                                    new updateFromServer(mContext, response.getString("DomainsFile")).execute();
                                    Log.d(TAG, "AdBlock Config Retrieved from Server");
                                } catch (Exception e) {
                                    Log.e(TAG, e.toString());
                                }

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, error.toString());
                    }
                });
        addToRequestQueue(adBlockConfigJSON, "config");
    }

    /**
     * The rules run in order: offsite referer, regex, URL list, then host suffix. The first match
     * blocks. While the lists are still loading, every request is allowed.
     */
    public boolean isAd(WebResourceRequest request) {
        // run a chain of ad-resolution rules
        //  quick return on block or allow

        if(!isAdListsReady) {
            return false;
        }
        String url = request.getUrl().toString();

        // HttpUrl.parse returns null for URLs that are not http or https, which leaves an empty
        // host that isAdHost rejects.
        HttpUrl httpUrl = HttpUrl.parse(url);

        if(isOffsiteURL(request)){
            Log.d(TAG, "matched offsite:" + url);
            return true;
        }

        if(isMatchesRegex(url)) {
            return true;
        }

        if(isInUrlList(url)) {
            return true;
        }

        String host = httpUrl != null ? httpUrl.host() : "";
        if(isAdHost(host)) {
            Log.d(TAG, "matched adhost:" + url);
            return true;
        }
        Log.d(TAG, "allowed: " + url);
        return false;
    }


    public static AdBlocker getInstance(){
        return mInstance;
    }

    /**
     * Reads only the bundled host list. The ready flag is set only after the ActAPI call returns
     * without throwing, so an exception there leaves blocking disabled.
     */
    public static void loadFromAssets(Context context) throws IOException {
        InputStream inputStream = context.getAssets().open(AD_HOSTS_FILE);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String newLine;
        while ((newLine = bufferedReader.readLine()) != null) {
            AD_HOSTS.add(newLine);
        }
        bufferedReader.close();
        inputStream.close();
        try {
            Log.d(TAG, "finished finding local hosts list for adblock");
            Log.d(TAG, "HOSTS: " + AD_HOSTS.size());
            // The whole host set is passed as an array with 0 as the second argument. The returned
            // int is only logged.
            int response = ActAPI.actSetAdBlockArray(AdBlocker.getAdHosts(),0);
            Log.d(TAG,response + "");
            isAdListsReady = true;
        } catch (Exception exc) {
            Log.d(TAG, exc.toString());
        }
    }

    static class fetchFromAssets extends AsyncTask<Void, Void, Void> {
        private WeakReference<Context> contextRef;
        fetchFromAssets(Context context){
            contextRef = new WeakReference<>(context);
        }
        @Override
        public Void doInBackground(Void... params) {
            try {
                AdBlocker.loadFromAssets(contextRef.get());
            } catch (IOException e) {
                Log.d(TAG, e.toString());
            }
            return null;
        }
    }

    /**
     * listType 0 reads the cached host file and 1 reads the domain file. Both go into the same
     * AD_HOSTS set, so duplicate lines across the files collapse.
     */
    public static void loadFromLocal(Context context, int listType) throws IOException {

        try {
            String filePath = context.getCacheDir().toString() + "/" + AD_HOSTS_FILE;
            if(listType==1) {filePath = context.getCacheDir().toString() + "/" + AD_DOMAINS_FILE;  }

            String newLine;
            BufferedReader bufferedReader = new BufferedReader(new FileReader(filePath));
            while ((newLine = bufferedReader.readLine()) != null) {
                if(listType==0) {
                    AD_HOSTS.add(newLine);
                } else {
                    AD_HOSTS.add(newLine);
                }

            }
            bufferedReader.close();
            try {
                Log.d(TAG, "finished finding local list for adblock : "+listType);
                // Only the domain file load, the second one queued by init(), hands the set to
                // ActAPI and sets the ready flag.
                if(listType==0) {
                    Log.d(TAG, "Size of list: " + AD_HOSTS.size());
                } else {
                    Log.d(TAG, "Size of list: " + AD_HOSTS.size());
                    // These two hosts are added on every cache load, after the domain file,
                    // whatever the files contain.
                    AD_HOSTS.add("www.google-analytics.com");
                    AD_HOSTS.add("googleads.g.doubleclick.net");
                    int response = ActAPI.actSetAdBlockArray(AdBlocker.getAdHosts(),0);
                    Log.d(TAG,response + "");
                    isAdListsReady = true;
                }
            } catch (Exception exc) {
                Log.d(TAG, exc.toString());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in loading updated list from local");
            Log.e(TAG, e.toString());
        }

    }

    static class fetchFromLocal extends AsyncTask<Void, Void, Void> {
        private WeakReference<Context> contextRef;
        int listType = 0;
        fetchFromLocal(Context context, int type){
            contextRef = new WeakReference<>(context);
            listType = type;
        }
        @Override
        public Void doInBackground(Void... params) {
            try {
                AdBlocker.loadFromLocal(contextRef.get(),listType);
            } catch (IOException e) {
                Log.d(TAG, e.toString());
            }
            return null;
        }
    }

    /**
     * Reports the shared static flag, so the result is the same for every instance.
     */
    public boolean isAdBlockInit(){
        return isAdListsReady;

    }

    //update from files stored in the server
    public static class updateFromServer extends AsyncTask<Void, Void, Void> {
        private WeakReference<Context> contextRef;
        private String filename;
        /**
         * fileURL is a name relative to BASE_CONTENT_URL, taken from the HostsFile or DomainsFile
         * config field.
         */
        updateFromServer(Context context, String fileURL) {
            contextRef = new WeakReference<>(context);
            filename = fileURL;
        }
        @Override
        public Void doInBackground(Void... params) {
            String fileURL = BASE_CONTENT_URL + filename;
            Log.d(TAG,"updating file from server: "+ fileURL);
            try {
                // The .tz suffix becomes .txt, so HostsFile ad_host_list.tz is saved as
                // ad_host_list.txt. loadFromLocal reads only the two fixed list names.
                String localFileName = filename.replace(".tz",".txt");
                File cacheDir = contextRef.get().getCacheDir();
                File file = new File(cacheDir.toString() + "/" + localFileName);
                // Compares canonical paths so that a config name such as ../x cannot write outside
                // the cache directory.
                if (!file.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                    throw new IOException("file outside cache directory: " + localFileName);
                }
                InputStream inputStream = new URL(fileURL).openConnection().getInputStream();
                // The download is expected to be gzip-compressed. A plain body makes
                // GZIPInputStream throw, and that is logged below.
                BufferedReader in = new BufferedReader(new InputStreamReader(new GZIPInputStream(inputStream)));
                if(!file.exists()) {
                    file.createNewFile();
                }
                // FileWriter truncates any existing cached list. The file is rewritten line by
                // line with \n endings, and both streams are closed even if reading fails.
                Writer filewriter = new FileWriter(file);
                try {
                    String newLine;
                    while ((newLine = in.readLine()) != null) {
                        filewriter.append(newLine);
                        filewriter.append("\n");
                    }
                } finally {
                    filewriter.close();
                    in.close();
                }
                Log.d(TAG,"Saved local file " + localFileName);
                Log.d(TAG,"file path: "+ file.getAbsolutePath());

            } catch (Exception e){
                Log.e(TAG, "exception in reading file from server:");
                Log.e(TAG, e.toString());
            }


            return null;
        }
    }
}
