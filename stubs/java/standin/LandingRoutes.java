/*
 * STAND-IN (see AdServer): what the landing page and the downloads call — the landing page of an
 * order, its app's package info (getSdkMsg), the app's icon, the APK (a small zip the stand-in
 * makes; it installs nothing) and the data-check reports (sdkTestTool). The apps are the
 * "landing" entries of stubs/data/standin.json, by order id.
 */
package standin;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class LandingRoutes {

    static void register(final AdServer server) {
        final byte[] apk = apk();
        final byte[] icon = icon();
        server.route("/landing", r -> {
            JsonObject app = app(server, r);
            if (app == null) {
                return new AdServer.Answer(404, "text/plain", new byte[0]);
            }
            String id = r.get("orderId");
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + app.get("applicationName").getAsString()
                    + "</title></head><body><h3>" + app.get("title").getAsString() + "</h3><p>" + app.get("desc").getAsString() + "</p>"
                    + "<a href=\"/activity/redirect?orderId=" + id + "\">下载</a>"
                    + "<button onclick=\"TAHandler.getAppInfo('" + id + "');TAHandler.dealH5Download(location.origin+'/activity/redirect?orderId=" + id + "')\">领取</button>"
                    + "<button onclick=\"TAHandler.reward('{&quot;orderId&quot;:&quot;" + id + "&quot;}')\">奖励</button>"
                    + "<button onclick=\"TAHandler.close()\">关闭</button><p id=\"state\"></p><script>"
                    + "TAHandler.downloadProgress=function(p){state.textContent='下载中 '+p+'%'};"
                    + "TAHandler.downloadCompleted=function(s){state.textContent=['','下载中','下载完成','已安装','未安装','下载失败'][s]};"
                    + "</script></body></html>";
            return new AdServer.Answer(200, "text/html;charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        });
        // The page's download link: the APK of the order's app.
        server.route("/activity/redirect", r -> app(server, r) == null ? new AdServer.Answer(404, "text/plain", new byte[0])
                : new AdServer.Answer(200, "application/vnd.android.package-archive", apk));
        server.route("/advert/sdk/getSdkMsg", r -> {
            JsonObject app = app(server, r);
            if (app == null) {
                return new AdServer.Answer(404, "text/plain", new byte[0]);
            }
            app = app.deepCopy();
            app.addProperty("appIconUri", server.url() + "/landing/icon.png");
            return AdServer.Answer.json(app);
        });
        // Sent as bytes without an image type: the JVM that hosts the tests would decode an image/*
        // body into an AWT image where Android hands the stream to BitmapFactory.
        server.route("/landing/icon.png", r -> new AdServer.Answer(200, "application/octet-stream", icon));
        server.route("/reportTestLog/sdkTestTool", r -> AdServer.Answer.json("{\"code\":\"0\",\"desc\":\"success\"}"));
    }

    private static JsonObject app(AdServer server, AdServer.Received r) {
        String id = r.get("orderId");
        JsonObject apps = server.data().getAsJsonObject("landing");
        return id != null && apps.has(id) ? apps.getAsJsonObject(id) : null;
    }

    /** A zip of 64 KB shaped like an APK, enough for a download to show its progress. */
    static byte[] apk() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
                zip.write("<manifest package=\"com.example.game\"/>".getBytes(StandardCharsets.UTF_8));
                zip.putNextEntry(new ZipEntry("classes.dex"));
                byte[] filler = new byte[64 * 1024];
                new Random(1).nextBytes(filler);
                zip.write(filler);
            }
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app icon: a green disc. */
    private static byte[] icon() {
        try {
            BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0x2EA04A));
            g.fillOval(0, 0, 48, 48);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
