/*
 * STAND-IN (see AdServer): the image ads' endpoints — the ads of their slots (splash,
 * banner, interstitial; served by ServingRoutes), their images (PNG or GIF, drawn here), the
 * exposure and click reports, and the video engine's answer (the page of a reward video) with
 * that page. The slots and videos are the "imageads" key of stubs/data/standin.json; an ad's
 * landing page is the LandingRoutes page of its order.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

final class ImageAdRoutes {

    static void register(final AdServer server) {
        final JsonObject data = server.data().getAsJsonObject("imageads");
        final JsonObject slots = data.getAsJsonObject("slots");
        final JsonObject videos = data.getAsJsonObject("videos");

        for (final String slotId : slots.keySet()) {
            final JsonObject slot = slots.getAsJsonObject(slotId);
            final String image = "/imagead/" + slotId + "." + slot.get("image").getAsString();
            server.slot(slotId, r -> {
                String query = "?slot=" + slotId;
                JsonObject ad = new JsonObject();
                ad.addProperty("imageUrl", server.url() + image);
                ad.addProperty("activityUrl", server.url() + "/landing?orderId=" + slot.get("orderId").getAsString());
                ad.addProperty("reportExposureUrl", server.url() + "/imagead/report/exposure" + query);
                ad.addProperty("reportClickUrl", server.url() + "/imagead/report/click" + query);
                return ad;
            });
            // Sent as bytes without an image type, as LandingRoutes' icon.
            final byte[] bytes = image(slot);
            server.route(image, r -> new AdServer.Answer(200, "application/octet-stream", bytes));
        }
        AdServer.Route ok = r -> AdServer.Answer.json("{\"code\":\"0\",\"desc\":\"success\"}");
        server.route("/imagead/report/exposure", ok);
        server.route("/imagead/report/click", ok);

        // The video engine: the page of the slot's reward video for the app's user; an unknown
        // slot gets an empty url (no ad), an unknown app nothing.
        server.route("/video/sdkEngineUrl", r -> {
            if (server.secretOf(r.get("appKey")) == null) {
                return AdServer.Answer.refused("unknown app");
            }
            String slotId = r.get("slotId") + "";
            String url = !videos.has(slotId) ? "" : server.url() + "/imagead/video?slotId=" + URLEncoder.encode(slotId, "UTF-8")
                    + "&userId=" + URLEncoder.encode(r.get("userId") + "", "UTF-8") + "&magicVideoSDK=1";
            return AdServer.Answer.json("{\"code\":\"0\",\"desc\":\"success\",\"data\":{\"url\":" + new JsonPrimitive(url) + "}}");
        });
        // The video page: when watched, the page hands the browser its reward and closes.
        server.route("/imagead/video", r -> {
            JsonObject video = videos.getAsJsonObject(r.get("slotId") + "");
            String title = video != null ? video.get("title").getAsString() : "Video";
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                    + "<h3>" + title + "</h3><video autoplay muted onended=\"done.disabled=false\"></video>"
                    + "<button id=\"done\" onclick=\"TAHandler.reward('{&quot;userId&quot;:&quot;" + r.get("userId")
                    + "&quot;,&quot;coins&quot;:10}');TAHandler.close()\">领取奖励</button></body></html>";
            return new AdServer.Answer(200, "text/html;charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        });
    }

    /** The slot's image: its size, one colour, as PNG or GIF. */
    private static byte[] image(JsonObject slot) {
        try {
            BufferedImage image = new BufferedImage(slot.get("width").getAsInt(), slot.get("height").getAsInt(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.decode(slot.get("color").getAsString()));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, slot.get("image").getAsString(), out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
