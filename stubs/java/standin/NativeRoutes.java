/*
 * STAND-IN (see AdServer): the nativead web ad's endpoints — the web ad of its slots (served by
 * ServingRoutes), the activity, more-benefits and prize pages with their bridge calls, the exposure
 * and click reports, and the APK a page offers. Its data is the "nativead" key of standin.json.
 */
package standin;

import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

final class NativeRoutes {

    static void register(final AdServer server) {
        final JsonObject data = server.data().getAsJsonObject("nativead");
        final JsonObject slots = data.getAsJsonObject("slots");

        // The slots' web ads: their activity page and reports on the stand-in's address.
        for (final String slotId : slots.keySet()) {
            server.slot(slotId, r -> {
                JsonObject slot = slots.getAsJsonObject(slotId);
                String query = "?slot=" + URLEncoder.encode(slotId, "UTF-8");
                JsonObject ad = new JsonObject();
                ad.addProperty("activityUrl", server.url() + "/nativead/activity" + query);
                ad.addProperty("reportExposureUrl", server.url() + "/nativead/report/exposure" + query);
                ad.addProperty("reportClickUrl", server.url() + "/nativead/report/click" + query);
                ad.add("isSdkType", slot.get("sdkType"));
                ad.add("sdkType", slot.get("sdkType"));
                return ad;
            });
        }

        AdServer.Route ok = r -> AdServer.Answer.json("{\"code\":\"0\",\"desc\":\"success\"}");
        server.route("/nativead/report/exposure", ok);
        server.route("/nativead/report/click", ok);

        // The activity page: more benefits (the reward dialog), my prizes, an APK link; it answers
        // the native calls moreBenefits and closeH5Modal.
        server.route("/nativead/activity", r -> {
            JsonObject slot = slots.getAsJsonObject(r.get("slot") + "");
            String apk = server.url() + "/nativead/app.apk";
            return page(slot != null ? slot.get("title").getAsString() : "Activity",
                    "<button onclick=\"call('modalShow', {url: '" + server.url() + "/nativead/more'})\">More benefits</button>"
                            + "<button onclick=\"call('myPrize', {url: '" + server.url() + "/nativead/prize'})\">My prizes</button>"
                            + "<a href=\"" + server.url() + "/nativead/go?url=" + URLEncoder.encode(apk, "UTF-8") + "\">Get the app</a>",
                    "bridge.registerHandler('moreBenefits', function (data, answer) { answer('refreshed'); });"
                            + "bridge.registerHandler('closeH5Modal', function () { document.title = 'closed'; });");
        });
        server.route("/nativead/more", r -> page("More benefits",
                "<a href=\"" + server.url() + "/nativead/app.apk\" download>Download</a>"
                        + "<button onclick=\"call('rewardClose', {})\">Close</button>", ""));
        server.route("/nativead/prize", r -> page("My prizes", "<p>No prize yet</p>", ""));

        // The APK: a zip of one entry, as many bytes as the data says.
        server.route("/nativead/app.apk", r -> {
            int size = data.get("apkSize").getAsInt();
            byte[] body = new byte[size];
            for (int i = 0; i < size; i++) {
                body[i] = (byte) (i * 31 + 7);
            }
            System.arraycopy("PK\u0003\u0004".getBytes(StandardCharsets.ISO_8859_1), 0, body, 0, 4);
            return new AdServer.Answer(200, "application/vnd.android.package-archive", body);
        });
    }

    private static AdServer.Answer page(String title, String body, String handlers) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + "<h1>" + title + "</h1>" + body + "<script>var bridge;"
                + "function call(name, data) { bridge.callHandler(name, data); }"
                + "document.addEventListener('WebViewJavascriptBridgeReady', function () {"
                + "bridge = window.WebViewJavascriptBridge;" + handlers + "});</script></body></html>";
        return new AdServer.Answer(200, "text/html;charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
