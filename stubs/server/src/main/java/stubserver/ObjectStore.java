package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * The stand-in's object store: the endpoint of the app's public image address (seed app.image_base,
 * http://&lt;bucket&gt;.&lt;endpoint&gt;/&lt;folder&gt;/&lt;name&gt;), reached through an HTTP proxy set to the stand-in or with
 * that Host header. All buckets of the endpoint share one key space ("a/doctor_1.jpg"). At start it holds a
 * placeholder for each image that seed.json names, under the folder the app asks for it in: one solid shape
 * each, coloured by kind. GET serves a held key, else 404; PUT stores the body when its Authorization is the
 * OSS V1 signature (the token that /system/oss/token/generate gives) of PUT, Content-MD5, Content-Type, Date
 * and /&lt;bucket&gt;/&lt;key&gt;, and Content-MD5, when sent, matches the body.
 */
final class ObjectStore {

    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final String endpoint, keyId, secret;

    ObjectStore(JsonObject seed) {
        JsonObject app = seed.getAsJsonObject("app");
        String host = URI.create(Store.t(app, "image_base")).getHost();
        endpoint = host.substring(host.indexOf('.') + 1);
        keyId = Store.t(app, "oss_access_key_id");
        secret = Store.t(app, "oss_access_key_secret");
        seed(seed, "doctors", "avatar_url", "a", 0x1E88E5, true);
        seed(seed, "knowledge", "thumb_url", "k", 0x43A047, false);
        seed(seed, "ads", "icon", "ad", 0xFB8C00, false);
        seed(seed, "goods", "icon", "ad", 0x8E24AA, true);
        seed(seed, "surveys", "icon_url", "test", 0x00897B, true);
        seed(seed, "plans", "icon", "hplan", 0xE53935, true);
        for (JsonObject p : Store.objs(seed, "plans")) seed(p, "tasks", "images", "hplan", 0xF4511E, false);
        seed(seed, "posture_tasks", "icon", "posture", 0x6D4C41, true);
        seed(seed, "posture_tasks", "action_images", "posture", 0x2E7D32, false);
    }

    private void seed(JsonObject parent, String list, String field, String folder, int rgb, boolean round) {
        for (JsonObject o : Store.objs(parent, list)) {
            String name = Store.t(o, field);
            if (!name.isEmpty()) objects.put(folder + "/" + name, placeholder(name, new Color(rgb), round));
        }
    }

    /** Whether a request's Host header names a bucket of this store's endpoint. */
    boolean serves(String hostHeader) {
        String host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "").toLowerCase();
        return host.endsWith("." + endpoint);
    }

    void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String key = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8).replaceFirst("^/", "");
        String method = ex.getRequestMethod().toUpperCase();
        byte[] body = ex.getRequestBody().readAllBytes();
        if (method.equals("PUT")) {
            String resource = "/" + host.substring(0, host.length() - endpoint.length() - 1) + "/" + key;
            String md5 = header(ex, "Content-MD5");
            if (!token("PUT", md5, header(ex, "Content-Type"), header(ex, "Date"), "", resource).equals(header(ex, "Authorization"))) {
                reply(ex, 403, "SignatureDoesNotMatch");
            } else if (!md5.isEmpty() && !md5.equals(Base64.getEncoder().encodeToString(digest(body)))) {
                reply(ex, 400, "InvalidDigest");
            } else {
                objects.put(key, body);
                reply(ex, 200, "");
            }
        } else if (method.equals("GET") && objects.containsKey(key)) {
            byte[] data = objects.get(key);
            ex.getResponseHeaders().set("Content-Type", type(key));
            ex.sendResponseHeaders(200, data.length);
            ex.getResponseBody().write(data);
        } else {
            reply(ex, 404, "NoSuchKey");
        }
    }

    private static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    private static void reply(HttpExchange ex, int status, String code) throws IOException {
        byte[] text = code.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, text.length == 0 ? -1 : text.length);
        ex.getResponseBody().write(text);
    }

    private static String type(String key) {
        String ext = key.substring(key.lastIndexOf('.') + 1).toLowerCase();
        return ext.equals("jpg") ? "image/jpeg" : ext.equals("png") || ext.equals("gif") ? "image/" + ext : "application/octet-stream";
    }

    /** A request's OSS V1 Authorization: "OSS key:signature", HMAC-SHA1 with the access key's secret. */
    String token(String method, String md5, String type, String date, String headers, String resource) {
        String text = method + "\n" + md5 + "\n" + type + "\n" + date + "\n" + headers + resource;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return "OSS " + keyId + ":" + Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A 64x64 image in the name's format: a solid circle (icons, avatars) or a full square (photos, ads) in
     * the kind's colour on white; a GIF is a two-frame animation of a figure standing, then squatting.
     */
    private static byte[] placeholder(String name, Color color, boolean round) {
        String format = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
             ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            ImageWriter w = ImageIO.getImageWritersByFormatName(format.equals("jpg") ? "jpeg" : format).next();
            w.setOutput(ios);
            boolean gif = format.equals("gif");
            if (gif) w.prepareWriteSequence(null);
            for (int top : gif ? new int[]{8, 24} : new int[]{0}) {
                BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, 64, 64);
                g.setColor(color);
                if (gif) {
                    g.fillOval(24, top, 16, 16);
                    g.fillRect(28, top + 16, 8, 56 - top - 16);
                } else if (round) {
                    g.fillOval(4, 4, 56, 56);
                } else {
                    g.fillRect(0, 0, 64, 64);
                }
                g.dispose();
                if (gif) w.writeToSequence(new IIOImage(img, null, null), null);
                else w.write(img);
            }
            if (gif) w.endWriteSequence();
            w.dispose();
            ios.flush();
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
