package com.dradedor.dinoappsdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.ProgressBar;

import com.dradedor.dinoappsdk.domains.Post;
import com.dradedor.dinoappsdk.xml.DinoXmlParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * HTTP access to the data server (GET of the site files) and to the manager API (form POSTs).
 */
public class WebServicesUtils {

    private static final String TAG = "DINOAPPSDK";
    private static final int TIMEOUT = 15000;

    /**
     * Status given by post and postUrl when no HTTP answer was had at all.
     */
    private static final String ERROR_STATUS = "error";

    /**
     * Menu file of the data path. The configuration and the splash screen switch it to
     * "/menus_XX.xml" when XX, a menu language of the site, is the device language.
     */
    public static String MENU_FILE = "/menus.xml";

    /**
     * Whole body of a GET, held in memory so the connection is closed before the caller parses.
     * Null when the url cannot be reached or does not answer 200.
     */
    public InputStream getInputStreamFromUrl(String url) {
        HttpURLConnection connection = null;
        try {
            connection = openGet(url);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "getInputStreamFromUrl: " + url + " answered " + connection.getResponseCode());
                return null;
            }
            return new ByteArrayInputStream(readFully(connection.getInputStream(), connection.getContentLength(), null, null, 0, 0));
        } catch (Exception e) {
            Log.d(TAG, "getInputStreamFromUrl: " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Downloads the zip of the post files and parses each entry into a post. The progress bar goes
     * from its current value to half way to its max during the download, then to its max as the
     * entries are parsed. The list is empty when the zip cannot be had.
     */
    public ArrayList<Post> getZipFromUrl(String url, Activity activity, ProgressBar progressBar) {
        ArrayList<Post> posts = new ArrayList<>();
        int start = progressBar != null ? progressBar.getProgress() : 0;
        int max = progressBar != null ? progressBar.getMax() : 0;
        int middle = start + (max - start) / 2;
        HttpURLConnection connection = null;
        byte[] zip;
        try {
            connection = openGet(url);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "getZipFromUrl: " + url + " answered " + connection.getResponseCode());
                return posts;
            }
            zip = readFully(connection.getInputStream(), connection.getContentLength(), activity, progressBar, start, middle);
        } catch (Exception e) {
            Log.d(TAG, "getZipFromUrl: " + url + " failed: " + e);
            return posts;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        try {
            int nbEntries = 0;
            ZipInputStream counter = new ZipInputStream(new ByteArrayInputStream(zip));
            for (ZipEntry entry = counter.getNextEntry(); entry != null; entry = counter.getNextEntry()) {
                if (!entry.isDirectory()) {
                    nbEntries++;
                }
            }
            counter.close();

            DinoXmlParser parser = new DinoXmlParser();
            ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(zip));
            int done = 0;
            for (ZipEntry entry = zipInputStream.getNextEntry(); entry != null; entry = zipInputStream.getNextEntry()) {
                if (entry.isDirectory()) {
                    continue;
                }
                // Each entry is copied out, because the parser closes the stream it reads and that
                // would close the whole zip.
                byte[] entryBytes = readFully(zipInputStream, -1, null, null, 0, 0);
                // The zip is the bulk load of posts already published, so they come in as read.
                Post post = parser.createPostFromInputStream(activity, new ByteArrayInputStream(entryBytes), true);
                if (post != null && post.wpId > 0) {
                    posts.add(post);
                } else {
                    Log.d(TAG, "getZipFromUrl: no post in " + entry.getName());
                }
                done++;
                setProgress(activity, progressBar, middle + (max - middle) * done / Math.max(nbEntries, 1));
            }
            zipInputStream.close();
        } catch (IOException e) {
            Log.d(TAG, "getZipFromUrl: reading " + url + " failed: " + e);
        }
        return posts;
    }

    /**
     * A file of the data path as text, e.g. "/custom.js". An empty string when it cannot be had.
     */
    public String getFile(String path) {
        InputStream is = getInputStreamFromUrl(AppInfos.getDataPath() + path);
        if (is == null) {
            return "";
        }
        try {
            return new String(readFully(is, -1, null, null, 0, 0), "UTF-8");
        } catch (IOException e) {
            Log.d(TAG, "getFile: " + path + " failed: " + e);
            return "";
        }
    }

    /**
     * POSTs the fields to a manager API url. See postUrl for the answer.
     */
    public static String[] post(String url, Map<String, String> params) {
        return postUrl(url, params);
    }

    /**
     * POSTs the fields url-encoded to the url. The answer is {status, body}: the HTTP response
     * code as a string, e.g. "200", and the body ("" when there is none). When no answer is had
     * the status is ERROR_STATUS and the body is "".
     */
    public static String[] postUrl(String url, Map<String, String> params) {
        HttpURLConnection connection = null;
        try {
            byte[] form = encodeForm(params).getBytes("UTF-8");
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setFixedLengthStreamingMode(form.length);
            OutputStream os = connection.getOutputStream();
            os.write(form);
            os.close();

            int status = connection.getResponseCode();
            InputStream body = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            String response = body != null ? new String(readFully(body, -1, null, null, 0, 0), "UTF-8") : "";
            Log.d(TAG, "post: " + url + " answered " + status);
            return new String[]{String.valueOf(status), response};
        } catch (Exception e) {
            Log.d(TAG, "post: " + url + " failed: " + e);
            return new String[]{ERROR_STATUS, ""};
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reports to the manager API, on a worker thread, that the post was read. Nothing is sent when
     * stats are disabled in DinoOptions. A custom stats url, when set, gets the report instead,
     * with the custom stats parameters added.
     */
    public static void markPostAsRead(final Context context, final Post post) {
        if (!DinoOptions.isStatsEnabled()) {
            return;
        }
        final SharedPreferences sharedPreferences = context.getSharedPreferences(DinoConstants.SHAREPREF_KEY, Context.MODE_PRIVATE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("mobileKey", AppInfos.siteManagerMobileApiKey);
                params.put("postId", String.valueOf(post.wpId));
                if (AppInfos.torleRioUser != null) {
                    params.put("identity", AppInfos.torleRioUser.token);
                } else {
                    params.put("identity", sharedPreferences.getString(DinoConstants.SHAREPREF_FCM_TOKEN, ""));
                }
                params.put("os", "Android");

                String url = DinoConstants.DINO_APP_MANAGER_API_URL + "markPostAsRead";
                String customUrl = DinoOptions.getCustomStatsUrl();
                if (customUrl != null && !customUrl.equals("")) {
                    url = customUrl;
                    if (DinoOptions.getCustomStatsParams() != null) {
                        params.putAll(DinoOptions.getCustomStatsParams());
                    }
                }
                String[] result = postUrl(url, params);
                Log.d(TAG, "markPostAsRead: post " + post.wpId + " reported, status " + result[0]);
            }
        }).start();
    }

    private static HttpURLConnection openGet(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setInstanceFollowRedirects(true);
        return connection;
    }

    private static String encodeForm(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> field : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(field.getKey(), "UTF-8"));
                form.append('=');
                form.append(URLEncoder.encode(field.getValue() != null ? field.getValue() : "", "UTF-8"));
            }
        }
        return form.toString();
    }

    /**
     * Reads the stream to its end, leaving it open (a zip entry must not close its zip). With a
     * known length and a progress bar, the bar goes from "from" to "to" as the bytes come.
     */
    private static byte[] readFully(InputStream is, int length, Activity activity, ProgressBar progressBar, int from, int to) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        long read = 0;
        int lastProgress = from;
        for (int len; (len = is.read(buffer)) != -1; ) {
            output.write(buffer, 0, len);
            read += len;
            if (length > 0) {
                int progress = (int) (from + (to - from) * Math.min(read, length) / length);
                if (progress != lastProgress) {
                    lastProgress = progress;
                    setProgress(activity, progressBar, progress);
                }
            }
        }
        return output.toByteArray();
    }

    /**
     * The bar is moved on the UI thread; nothing happens without an activity and a bar.
     */
    private static void setProgress(Activity activity, final ProgressBar progressBar, final int value) {
        if (activity == null || progressBar == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(value);
            }
        });
    }
}
