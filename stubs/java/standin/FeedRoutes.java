/*
 * STAND-IN (see AdServer): the feed ads' endpoints — the ads of their slots (wall, custom,
 * text link, info stream, splash, template feed, a download ad; served by ServingRoutes), their
 * images (PNG or GIF, drawn here) and the exposure and click reports. The slots and images are the
 * "feed" key of stubs/data/standin.json; an ad's landing page, and the download ad's APK, are
 * LandingRoutes' of its order.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

final class FeedRoutes {

    static void register(final AdServer server) {
        final JsonObject data = server.data().getAsJsonObject("feed");
        final JsonObject slots = data.getAsJsonObject("slots");

        // The slot's ad as the data gives it, its paths on the stand-in's address, and its reports.
        for (final String slotId : slots.keySet()) {
            server.slot(slotId, r -> {
                JsonObject ad = onServer(server, slots.getAsJsonObject(slotId)).getAsJsonObject();
                ad.addProperty("reportExposureUrl", server.url() + "/feed/report/exposure?slot=" + slotId);
                ad.addProperty("reportClickUrl", server.url() + "/feed/report/click?slot=" + slotId);
                return ad;
            });
        }
        AdServer.Route ok = r -> AdServer.Answer.json("{\"code\":\"0\",\"desc\":\"success\"}");
        server.route("/feed/report/exposure", ok);
        server.route("/feed/report/click", ok);

        // Sent as bytes without an image type, as LandingRoutes' icon.
        for (Map.Entry<String, JsonElement> image : data.getAsJsonObject("images").entrySet()) {
            final byte[] bytes = image(image.getKey(), Color.decode(image.getValue().getAsString()));
            server.route("/feed/" + image.getKey(), r -> new AdServer.Answer(200, "application/octet-stream", bytes));
        }
    }

    /** A copy of value whose paths ("/...") are URLs on the stand-in. */
    private static JsonElement onServer(AdServer server, JsonElement value) {
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() && value.getAsString().startsWith("/")) {
            return new JsonPrimitive(server.url() + value.getAsString());
        }
        JsonElement copy = value.deepCopy();
        if (copy.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
                copy.getAsJsonObject().add(e.getKey(), onServer(server, e.getValue()));
            }
        } else if (copy.isJsonArray()) {
            for (int i = 0; i < copy.getAsJsonArray().size(); i++) {
                copy.getAsJsonArray().set(i, onServer(server, value.getAsJsonArray().get(i)));
            }
        }
        return copy;
    }

    /** A 96x64 picture of one colour, as a PNG or, for a name ending in .gif, a GIF. */
    private static byte[] image(String name, Color color) {
        try {
            BufferedImage image = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(color);
            g.fillRect(0, 0, 96, 64);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, name.endsWith(".gif") ? "gif" : "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
