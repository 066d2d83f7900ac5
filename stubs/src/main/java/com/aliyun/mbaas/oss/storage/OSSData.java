// Stand-in for the object-storage SDK's OSSData: one object of a bucket, kept in a local folder
// as <root>/<bucket>/<key>. Root: system property "oss.root", else <app files dir>/oss, else
// <java.io.tmpdir>/oss. Every request first asks the global TokenGenerator for a token and fails
// without one, as the real client's signing step would.
package com.aliyun.mbaas.oss.storage;

import android.content.Context;
import android.util.Base64;

import com.aliyun.mbaas.oss.OSSClient;
import com.aliyun.mbaas.oss.model.OSSException;
import com.aliyun.mbaas.oss.model.TokenGenerator;
import com.aliyun.mbaas.oss.util.OSSLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
        File target = objectFile();
        String md5 = checkMd5 ? Base64.encodeToString(md5(data), Base64.NO_WRAP) : "";
        requireToken("PUT", md5);

        File dir = target.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new OSSException("cannot create folder " + dir);
        }
        File tmp = new File(dir, target.getName() + ".part");
        OutputStream out = null;
        try {
            out = new FileOutputStream(tmp);
            out.write(data);
            out.close();
            out = null;
            if (!tmp.renameTo(target)) {
                target.delete();
                if (!tmp.renameTo(target)) throw new IOException("cannot move " + tmp + " to " + target);
            }
        } catch (IOException e) {
            tmp.delete();
            throw new OSSException("upload failed: " + resource(), e);
        } finally {
            if (out != null) try { out.close(); } catch (IOException ignored) { }
        }
        OSSLog.logD("PUT " + resource() + " (" + data.length + " bytes)");
    }

    public byte[] get() throws OSSException {
        File source = objectFile();
        requireToken("GET", "");
        if (!source.isFile()) throw new OSSException("NoSuchKey: " + resource());
        InputStream in = null;
        try {
            in = new FileInputStream(source);
            ByteArrayOutputStream buf = new ByteArrayOutputStream((int) Math.max(0, source.length()));
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) buf.write(chunk, 0, n);
            OSSLog.logD("GET " + resource() + " (" + buf.size() + " bytes)");
            return buf.toByteArray();
        } catch (IOException e) {
            throw new OSSException("download failed: " + resource(), e);
        } finally {
            if (in != null) try { in.close(); } catch (IOException ignored) { }
        }
    }

    private void requireToken(String method, String md5) throws OSSException {
        TokenGenerator gen = OSSClient.getGlobalDefaultTokenGenerator();
        if (gen == null) throw new OSSException("no token generator set");
        SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        String token;
        try {
            token = gen.generateToken(method, md5, contentType, fmt.format(new Date()), "", resource());
        } catch (RuntimeException e) {
            throw new OSSException("token generation failed for " + resource(), e);
        }
        if (token == null || token.length() == 0) {
            throw new OSSException("no token for " + method + " " + resource());
        }
    }

    private String bucketName() {
        return bucket == null || bucket.getBucketName() == null ? "" : bucket.getBucketName();
    }

    private String resource() {
        return "/" + bucketName() + "/" + key;
    }

    /** The object's file, checked to lie inside the bucket folder. */
    private File objectFile() throws OSSException {
        String name = bucketName();
        if (name.length() == 0 || name.contains("/") || name.contains("\\") || name.equals(".") || name.equals("..")) {
            throw new OSSException("invalid bucket name: " + name);
        }
        if (key == null || key.length() == 0) throw new OSSException("invalid object key");
        File bucketDir = new File(rootDir(), name);
        File f = new File(bucketDir, key);
        try {
            String dirPath = bucketDir.getCanonicalPath() + File.separator;
            if (!f.getCanonicalPath().startsWith(dirPath)) throw new OSSException("invalid object key: " + key);
        } catch (IOException e) {
            throw new OSSException("invalid object key: " + key, e);
        }
        return f;
    }

    private static File rootDir() {
        String prop = System.getProperty("oss.root");
        if (prop != null && prop.length() > 0) return new File(prop);
        Context ctx = OSSClient.getApplicationContext();
        if (ctx != null) {
            File files = ctx.getFilesDir();
            if (files != null) return new File(files, "oss");
        }
        return new File(System.getProperty("java.io.tmpdir"), "oss");
    }

    private static byte[] md5(byte[] bytes) throws OSSException {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new OSSException("MD5 unavailable", e);
        }
    }
}
