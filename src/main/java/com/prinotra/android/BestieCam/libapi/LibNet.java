/*
 * Talks to the app's backend over HTTP: it checks for a new version, fetches decoration URLs and
 * the more-apps and news-promo lists, downloads icons, and reports launches. Each API call puts a
 * cmd and the app code in the URL, form-encodes version, type and language fields, and posts them
 * through handleUrlPostRequest, which returns an HttpResult whose body is set only on HTTP 200.
 * init must run first, because every request reads the static appCode, appType and listener that
 * it sets. The calls block on the network, so they belong off the main thread; logLaunchApp starts
 * its own thread.
 */
package com.prinotra.android.BestieCam.libapi;

import android.app.Activity;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import net.iharder.Base64;

public class LibNet {
    public static String TAG = "LibNet";
    /**
     * Prefix of every API URL; the commands are sent to baseUrl + "/api/appcli.php".
     */
    public static String baseUrl = "https://www.appserver.example";
    /**
     * appCode and appType keep these defaults until init replaces them; appType then becomes
     * "beta" or "live".
     */
    private static String appCode = "noname";
    private static String appType = "none";
    /**
     * userName and password form the Basic Authorization header that both connection builders
     * send.
     */
    private static String userName = "noname";
    private static String password = "YOUR_PASSWORD";
    private static boolean initialized = true;
    /**
     * Set by init. The API methods call it without a null check, so calling them before init ends
     * in their catch blocks.
     */
    private static LibNetListener listener;
    private static LibNet instance;

    public interface LibNetListener {
        void onResponse(String output, String errorMsg);
        void onError(int code, String error);
    }

    /**
     * Result of one POST. code is the HTTP status, or -1 after an exception; message is the status
     * text or the exception message; body is the response text on 200 and null otherwise.
     */
    static class HttpResult {
        int code;
        String message;
        String body;
    }

    /**
     * Builds a GET connection with a 10 s read timeout, a 15 s connect timeout and an
     * Authorization header of base64("userName:password"). On an exception it is handled, and
     * either null or the partly configured connection is returned.
     */
    private static HttpURLConnection createUrlGetConn(String url) {
        Log.d(TAG, "# createUrlGetConn...");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setReadTimeout(10 * 1000);
            conn.setConnectTimeout(15 * 1000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            conn.setRequestProperty("User-Agent", "Apache-HttpClient");
            conn.setRequestProperty("Authorization", "basic " + Base64.encodeBytes(String.format("%s:%s", userName, password).getBytes()));
            conn.setRequestProperty("HTTP_EXPEC", "100-Continue");
        }
        catch (Exception e) { AppUtil.handleException(e); }
        return conn;
    }

    /**
     * Same setup as the GET builder but with POST. A non-null boundary selects
     * multipart/form-data; null selects application/x-www-form-urlencoded, which is what
     * handleUrlPostRequest asks for.
     */
    private static HttpURLConnection createUrlPostConn(String url, String boundary) {
        Log.d(TAG, "# createUrlPostConn...");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setReadTimeout(10 * 1000);
            conn.setConnectTimeout(15 * 1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            conn.setRequestProperty("User-Agent", "Apache-HttpClient");
            conn.setRequestProperty("Authorization", "basic " + Base64.encodeBytes(String.format("%s:%s", userName, password).getBytes()));
            conn.setRequestProperty("HTTP_EXPEC", "100-Continue");
            conn.setRequestProperty("Content-Type", (boundary != null ? "multipart/form-data; boundary=" + boundary : "application/x-www-form-urlencoded"));
        }
        catch (Exception e) { AppUtil.handleException(e); }
        return conn;
    }

    /**
     * Returns the JSON reply's Notes, Link and Force strings in that order. Returns null when the
     * response has no body, when a field is missing, or on any other exception.
     */
    public static List<String> doCheckNewVersion() {
        try {
            List<String> output = new ArrayList<>();
            // PREPARE - Server api url
            String apiUrl = String.format("%s/%s?cmd=checkver&app=%s", baseUrl, "api/appcli.php", appCode);
            Log.d(TAG, "# doCheckNewVersion() url = " + apiUrl);
            // PREPARE - API request params
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("app_name", String.valueOf(AppUtil.versionName))
                    .appendQueryParameter("app_code", String.valueOf(AppUtil.versionCode))
                    .appendQueryParameter("app_type", String.valueOf(appType))
                    .appendQueryParameter("app_flag", AppUtil.getLangFlag());
            // getEncodedQuery gives the percent-encoded form body as key=value pairs joined by &,
            // e.g. app_type=beta after init with beta true.
            String query = builder.build().getEncodedQuery();
            // EXECUTE - Server api call
            HttpResult res = handleUrlPostRequest(apiUrl, query);
            // PROCEED - API response
            if (res.body != null) {
                // PROCEED - api response data in Json
                JSONObject json = new JSONObject(res.body);
                // GET - result data attached (for output)
                String notes = json.getString("Notes");
                String linku = json.getString("Link");
                String force = json.getString("Force");
                output.add(notes);
                output.add(linku);
                output.add(force);
                return output;
            }
            else
                listener.onError(res.code, res.message);
        }
        catch (Exception e) { AppUtil.handleException(e); }
        return null;
    }

    /**
     * Returns one URL per DcNames entry, built as DecoUrl + "/" + name, so DecoUrl "base" and name
     * "x.png" give "base/x.png". The list is empty when DecoCnt is 0 or less or the request fails;
     * if parsing throws partway, the entries added so far are kept.
     */
    public static List<String> doGetDecorItems(String deco) {
        String urldeco = String.format("%s/%s?cmd=decor&app=%s", baseUrl, "api/appcli.php", appCode);
        Log.d(TAG, "# doGetDecorItems = " + urldeco);
        List<String> output = new ArrayList<>();
        try {
            // PREPARE request params
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("app_name", String.valueOf(AppUtil.versionName))
                    .appendQueryParameter("app_code", String.valueOf(AppUtil.versionCode))
                    .appendQueryParameter("app_type", String.valueOf(appType))
                    .appendQueryParameter("app_flag", AppUtil.getLangFlag())
                    .appendQueryParameter("app_deco", deco);
            String query = builder.build().getEncodedQuery();
            // EXECUTE query request
            HttpResult res = handleUrlPostRequest(urldeco, query);
            // PROCEED response
            if (res.body == null)
                listener.onError(res.code, res.message);
            else {
                JSONObject json = new JSONObject(res.body);
                // DecoCnt only gates reading the array; the loop runs over DcNames' own length.
                int decoCnt = json.getInt("DecoCnt");
                if (decoCnt > 0) {
                    String decoUrl = json.getString("DecoUrl");
                    JSONArray array = json.getJSONArray("DcNames");
                    for (int i = 0; i < array.length(); i++)
                        output.add(decoUrl + "/" + array.getString(i));
                }
            }
        }
        catch (Exception e) { AppUtil.handleException(e); }
        return output;
    }

    /**
     * Parses a JSON array of app entries into MoreAppInfo objects and caches each icon under
     * outdir. Returns everything parsed before any failure, which may be an empty list.
     */
    public static List<MoreAppInfo> doGetMoreApps(String outdir) {
        // PREPARE - Server api url
        String urlmap = String.format("%s/%s?cmd=moreapps&app=%s", baseUrl, "api/appcli.php", appCode);
        Log.d(TAG, "# doGetMoreApps = " + urlmap);
        List<MoreAppInfo> output = new ArrayList<>();
        try {
            // PREPARE request params
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("app_name", String.valueOf(AppUtil.versionName))
                    .appendQueryParameter("app_code", String.valueOf(AppUtil.versionCode))
                    .appendQueryParameter("app_type", String.valueOf(appType))
                    .appendQueryParameter("app_flag", AppUtil.getLangFlag());
            String query = builder.build().getEncodedQuery();
            // EXECUTE query request
            HttpResult res = handleUrlPostRequest(urlmap, query);
            // PROCEED response
            if (res.body == null)
                listener.onError(res.code, res.message);
            else {
                JSONArray appsArr = new JSONArray(res.body);
                for (int i = 0; i < appsArr.length(); i++) {
                    JSONObject appobj = appsArr.getJSONObject(i);
                    MoreAppInfo app = new MoreAppInfo();
                    app.title = appobj.getString("AppName");
                    app.badge = appobj.getString("AppType");
                    app.appDesc = appobj.getString("AppDesc");
                    app.version = appobj.getString("Version");
                    app.packageName = appobj.getString("Package");
                    app.iconUrl = appobj.getString("IconUrl");
                    app.storeUrl = appobj.getString("AppUrl");
                    // DOWNLOAD icon
                    try {
                        int index = app.iconUrl.lastIndexOf('/');
                        // outdir is joined by plain concatenation, so it must end with a
                        // separator: outdir "/cache/" and an icon URL ending in "/icons/a.png"
                        // give "/cache/a.png".
                        String filePath = outdir + app.iconUrl.substring(index + 1);
                        File file = new File(filePath);
                        // An existing file with that name is reused without a download, so a
                        // changed icon kept under the same file name is not fetched again.
                        if (!file.exists())
                            downloadFile(app.iconUrl, filePath);
                        // iconUrl becomes the local path whatever downloadFile returned. If an
                        // exception occurs earlier in this block, iconUrl stays remote, but the
                        // entry is still added.
                        app.iconUrl = filePath;
                    }
                    catch (Exception e) { AppUtil.handleException(e); }
                    output.add(app);
                }
            }
        }
        catch (Exception e) { AppUtil.handleException(e); }
        return output;
    }

    /**
     * Appends news and promo entries to the caller's promoApps and returns its size afterwards,
     * which also counts entries it already held. Returns -1 when an exception escapes, e.g. a
     * missing field such as ShowRate.
     */
    public static int doGetNewsPromo(String outdir, List<MoreAppInfo> promoApps) {
        int cnt = -1;
        // PREPARE - Server api url
        String urlmap = String.format("%s/%s?cmd=newspromo&app=%s", baseUrl, "api/appcli.php", appCode);
        Log.d(TAG, "# doGetNewsPromo = " + urlmap);
        try {
            // PREPARE request params
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("app_name", String.valueOf(AppUtil.versionName))
                    .appendQueryParameter("app_code", String.valueOf(AppUtil.versionCode))
                    .appendQueryParameter("app_type", String.valueOf(appType))
                    .appendQueryParameter("app_flag", AppUtil.getLangFlag());
            String query = builder.build().getEncodedQuery();
            // EXECUTE query request
            HttpResult res = handleUrlPostRequest(urlmap, query);
            // PROCEED response
            if (res.body == null)
                listener.onError(res.code, res.message);
            else {
                JSONArray jsonArr = new JSONArray(res.body);
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject appobj = jsonArr.getJSONObject(i);
                    MoreAppInfo app = new MoreAppInfo();
                    app.title = appobj.getString("AppName");
                    app.badge = appobj.getString("AppType");
                    app.appDesc = appobj.getString("AppDesc");
                    app.version = appobj.getString("Version");
                    app.packageName = appobj.getString("Package");
                    app.newsType = appobj.getString("ShowType");
                    app.rate = appobj.getInt("ShowRate");
                    app.iconUrl = appobj.getString("IconUrl");
                    app.storeUrl = appobj.getString("AppUrl");
                    // DOWNLOAD icon
                    try {
                        // Only URLs starting with "http" are downloaded and replaced by a local
                        // path; any other value is kept as given.
                        if (app.iconUrl.startsWith("http")) {
                            int index = app.iconUrl.lastIndexOf('/');
                            String filePath = outdir + app.iconUrl.substring(index + 1);
                            File file = new File(filePath);
                            if (!file.exists())
                                downloadFile(app.iconUrl, filePath);
                            app.iconUrl = filePath;
                        }
                    }
                    catch (Exception e) { AppUtil.handleException(e); }
                    promoApps.add(app);
                }
            }
            // Also reached after an error response, when the count covers only entries the list
            // already held.
            cnt = promoApps.size();
        }
        catch (Exception e) { AppUtil.handleException(e); }
        return cnt;
    }

    /**
     * Streams the resource at inurl to outPath in 4 KB chunks. Returns true only when the status
     * is 200 and the copy finishes; other statuses and exceptions return false. Once opened, the
     * connection is disconnected in every case.
     */
    public static boolean downloadFile(String inurl, String outPath) {
        Log.d(TAG, "# downloadFile " + inurl);
        boolean result = false;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(inurl);
            conn = (HttpURLConnection) url.openConnection();
            int res = conn.getResponseCode();
            if (res == HttpURLConnection.HTTP_OK) {
                // Get filename
                String filename = "";
                String disposition = conn.getHeaderField("Content-Disposition");
                String contentType = conn.getContentType();
                int contentSize = conn.getContentLength();
                if (disposition != null) {
                    int index = disposition.indexOf("filename=");
                    if (index > 0)
                        filename = disposition.substring(index + 10, disposition.length() - 1);
                }
                else
                    filename = inurl.substring(inurl.lastIndexOf("/") + 1, inurl.length());
                // Open input stream
                InputStream is = conn.getInputStream();
                // Get save file path
                String saveFilePath = outPath;
                // Both streams close whether the copy ends or throws; a failure here skips result
                // = true.
                try (is; FileOutputStream os = new FileOutputStream(saveFilePath)) {
                    int readSize;
                    byte[] buffer = new byte[4096];
                    while ((readSize = is.read(buffer)) != -1)
                        os.write(buffer, 0, readSize);
                }
                result = true;
            }
        }
        catch (Exception e) { AppUtil.handleException(e); }
        finally {
            if (conn != null)
                conn.disconnect();
        }
        return result;
    }

    /**
     * Writes query as the UTF-8 request body and connects. On status 200 it returns the whole
     * response with line breaks removed; on any other status or an exception it returns null.
     */
    private static String executeRequest(HttpURLConnection conn, String query) {
        try {
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();
            conn.connect();
            int httpCode = conn.getResponseCode();
            String httpMsg = conn.getResponseMessage();
            Log.d(TAG, "# Http response: Code = " + httpCode + ". Msg = " + httpMsg);
            if (httpCode == 200) {
                String output = "", temp;
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((temp = reader.readLine()) != null) output += temp;
                return output;
            }
        }
        catch (Exception e) { AppUtil.handleException(e); }
        return null;
    }

    /**
     * Creates one LibNet lazily; every field of the class is static, so the instance holds no
     * state of its own.
     */
    public static LibNet getInstance() {
        if (instance == null)
            instance = new LibNet();
        return instance;
    }

    /**
     * GETs inputURL without the builders' auth header or timeouts and returns the body with line
     * breaks removed. Returns null on failure, including error statuses, where getInputStream
     * throws.
     */
    public static String handleURLRequest(String inputURL) {
        String output = null;
        try {
            URL url = new URL(inputURL);
            HttpURLConnection conn;
            if (inputURL.startsWith("https://"))
                conn = (HttpsURLConnection)url.openConnection();
            else
                conn = (HttpURLConnection)url.openConnection();
            InputStream is = conn.getInputStream();
            StringBuilder sb = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();
            }
            finally {
                is.close();
            }
            output = sb.toString();
        }
        catch (Exception e) { AppUtil.handleException(e); }
        return output;
    }

    /**
     * Shared POST path for the API methods: sends query as the form body, records the status and
     * message, and reads the body only on 200. It does not throw; after an exception it returns
     * code -1 and the exception message.
     */
    private static HttpResult handleUrlPostRequest(String urlPath, String query) {
        Log.d(TAG, "# handleUrlPostRequest...");
        HttpResult res = new HttpResult();
        HttpURLConnection conn = null;
        try {
            // PREPARE - a Post connection request
            conn = createUrlPostConn(urlPath, null);
            // getOutputStream opens the connection, so the body is written before the status is
            // read. The try block closes the writer and the stream, which ends the request body.
            try (OutputStream os = conn.getOutputStream();
                 // PREPARE - write connection query content
                 BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"))) {
                writer.write(query);
                writer.flush();
            }
            // SET - Set connect timeout = 10 secconds
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            // EXECUTE - Get response from server
            conn.connect();
            res.code = conn.getResponseCode();
            res.message = conn.getResponseMessage();
            Log.d(TAG, "# Http response: Code = " + res.code + ". Msg = " + res.message);
            if (res.code == 200) { // HTTP OK
                InputStream inputStream = conn.getInputStream();
                StringBuilder builder = new StringBuilder();
                try {
                    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    while ((line = br.readLine()) != null) builder.append(line);
                    br.close();
                }
                finally {
                    inputStream.close();
                }
                // Lines are joined without separators, so a multi-line JSON reply arrives as one
                // line, which JSON parsing still accepts.
                res.body = builder.toString();
                Log.d(TAG, res.body); // log server response
            }
        }
        catch (Exception e) {
            res.code = -1;
            res.message = e.getMessage();
            AppUtil.handleException(e);
        }
        finally {
            if (conn != null)
                conn.disconnect();
        }
        return res;
    }

    /**
     * Sets the app code sent as app=, chooses appType "beta" or "live", and stores the listener
     * that receives errors and launch results.
     */
    public static void init(String code, boolean beta, LibNetListener lsner) {
        initialized = true;
        appCode = code;
        appType = beta? "beta" : "live";
        listener = lsner;
    }

    /**
     * Posts the launch, including the run count, on a new thread and passes the outcome to
     * listener.onResponse. The body is null for a non-200 reply, and the message reads like "[200]
     * OK" or "[-1] " followed by the exception text.
     */
    public static void logLaunchApp(Activity ctx, int appRunCount) {
        String urlmap = String.format("%s/%s?cmd=launch&app=%s", baseUrl, "api/appcli.php", appCode);
        Log.d(TAG, "# logLaunchApp = " + urlmap);
        new Thread(() -> {
            try {
                // PREPARE request params
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("app_name", String.valueOf(AppUtil.versionName))
                        .appendQueryParameter("app_code", String.valueOf(AppUtil.versionCode))
                        .appendQueryParameter("app_type", String.valueOf(appType))
                        .appendQueryParameter("app_flag", AppUtil.getLangFlag())
                        .appendQueryParameter("app_runc", String.valueOf(appRunCount));
                String query = builder.build().getEncodedQuery();
                // EXECUTE param query
                HttpResult res = handleUrlPostRequest(urlmap, query);
                // PROCEED response
                String message = "[" + res.code + "] " + res.message;
                listener.onResponse(res.body, message);
            }
            catch (Exception e) { AppUtil.handleException(e); }
        }).start();
    }
}
