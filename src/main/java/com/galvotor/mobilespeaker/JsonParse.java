/*
 * Fetches a version record over HTTP. readParse reads the whole response body into bytes, and
 * getListVersion decodes it as a JSON object with an integer version and a string url, wrapped in
 * a single MspeakerVersion. A failure in either step comes back as null instead of an exception.
 */
package com.galvotor.mobilespeaker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class JsonParse {

    /**
     * Downloads the JSON from urlPath. Returns a one-item list, or null on any network or parse
     * error.
     */
    public static List<MspeakerVersion> getListVersion(String urlPath) {
        List<MspeakerVersion> versionlinks = null;
        try {
            int versionFetched;
            String downloadUrlFetched;

            JSONObject jObject;
            versionlinks = new ArrayList<MspeakerVersion>();
            byte[] resultBytes = readParse(urlPath);
            // If readParse failed it returned null, so this String constructor throws and the
            // catch returns null.
            String str = new String(resultBytes);

            jObject = new JSONObject(str);
            versionFetched = jObject.getInt("version");
            downloadUrlFetched = jObject.getString("url");

            versionlinks.add(new MspeakerVersion(versionFetched, downloadUrlFetched));
            return versionlinks;
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] readParse(String urlPath) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // The body is read in 1024-byte chunks until read returns -1 at end of stream.
        byte[] data = new byte[1024];
        int len = 0;

        URL url = null;
        InputStream inStream = null;
        HttpURLConnection conn = null;
        try {
            url = new URL(urlPath);
            conn = (HttpURLConnection) url.openConnection();
            inStream = conn.getInputStream();

            while ((len = inStream.read(data)) != -1) {
                outStream.write(data, 0, len);
            }

            inStream.close();
            conn.disconnect();
            return outStream.toByteArray();
        } catch (Exception e) {
            // Any failure yields null, including an HTTP error status that makes getInputStream
            // throw.
            return null;
        }
    }
}
