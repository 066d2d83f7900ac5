// Stand-in for the object-storage SDK's OSSData: one object of a bucket, stored and fetched over HTTP at
// http://<bucket>.<host id>/<key> (the bucket's host id, else the global default), the object store's REST
// address, which the backend stand-in serves (stubs/server, ObjectStore). Every request first asks the
// global TokenGenerator for its Authorization token and fails without one; a missing key fails as NoSuchKey.
package com.aliyun.mbaas.oss.storage;

import android.util.Base64;

import com.aliyun.mbaas.oss.OSSClient;
import com.aliyun.mbaas.oss.model.OSSException;
import com.aliyun.mbaas.oss.model.TokenGenerator;
import com.aliyun.mbaas.oss.util.OSSLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class OSSData {
    private final OSSBucket bucket;
    private final String key;
    private byte[] data;
    private String contentType = "";
    private boolean checkMd5;

    public OSSData(OSSBucket bucket, String key) {
        this.bucket = bucket;
        this.key = key;
    }

    public void setData(byte[] data, String contentType) {
        this.data = data;
        this.contentType = contentType == null ? "" : contentType;
    }

    public void enableUploadCheckMd5sum() {
        checkMd5 = true;
    }

    public void upload() throws OSSException {
        if (data == null) throw new OSSException("no data to upload");
        String md5 = checkMd5 ? Base64.encodeToString(md5(data), Base64.NO_WRAP) : "";
        request("PUT", md5);
        OSSLog.logD("PUT " + resource() + " (" + data.length + " bytes)");
    }

    public byte[] get() throws OSSException {
        byte[] body = request("GET", "");
        OSSLog.logD("GET " + resource() + " (" + body.length + " bytes)");
        return body;
    }

    /** One signed request; returns the reply's body, or throws with the store's error code. */
    private byte[] request(String method, String md5) throws OSSException {
        String host = bucket.getBucketHostId() != null ? bucket.getBucketHostId() : OSSClient.getGlobalDefaultHostId();
        if (key == null || key.length() == 0 || host == null) throw new OSSException("invalid object " + resource());
        SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = fmt.format(new Date());
        TokenGenerator gen = OSSClient.getGlobalDefaultTokenGenerator();
        if (gen == null) throw new OSSException("no token generator set");
        String token = gen.generateToken(method, md5, contentType, date, "", resource());
        if (token == null || token.length() == 0) throw new OSSException("no token for " + method + " " + resource());
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL("http://" + bucket.getBucketName() + "." + host + "/" + key).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Date", date);
            c.setRequestProperty("Authorization", token);
            if (method.equals("PUT")) {
                c.setRequestProperty("Content-Type", contentType);
                if (md5.length() > 0) c.setRequestProperty("Content-MD5", md5);
                c.setDoOutput(true);
                OutputStream out = c.getOutputStream();
                out.write(data);
                out.close();
            }
            int status = c.getResponseCode();
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            byte[] body = in == null ? new byte[0] : readAll(in);
            if (status >= 300) throw new OSSException(new String(body, "UTF-8") + " (" + status + "): " + resource());
            return body;
        } catch (IOException e) {
            throw new OSSException(method + " failed: " + resource(), e);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private String resource() {
        return "/" + bucket.getBucketName() + "/" + key;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) buf.write(chunk, 0, n);
            return buf.toByteArray();
        } finally {
            in.close();
        }
    }

    private static byte[] md5(byte[] bytes) throws OSSException {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new OSSException("MD5 unavailable", e);
        }
    }
}
