/*
 * STAND-IN (see AdServer): the floating web ad's and the interactive window's endpoints — the
 * floating ad's entrance page (for a signed request; its script calls window.TAHandler), the
 * answer of its activity URL (activityMark 1: opened in FoxActivity, 2: in a popup), the window ad
 * of its slots (served by ServingRoutes) and the window's page, the activity and landing pages, and
 * the click and exposure reports. Its data is the "floating" key of standin.json.
 */
package standin;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

final class FloatingRoutes {

    static void register(final AdServer server) {
        final JsonObject data = server.data().getAsJsonObject("floating");
        final JsonObject entrances = data.getAsJsonObject("entrances");
        final JsonObject windows = data.getAsJsonObject("windows");

        // The entrance page: it reports its entrance and close areas (in percent of the screen)
        // and where its click is reported and its activity URL asked for.
        server.route("/floating/entrance", r -> {
            r.signed = server.checkSigned(r);
            JsonObject slot = entrances.getAsJsonObject(r.get("adslotId") + "");
            if (!r.signed || slot == null) {
                return AdServer.Answer.refused("unknown slot or bad signature");
            }
            String query = "?adslotId=" + r.get("adslotId");
            JsonObject click = new JsonObject();
            click.addProperty("reportClickUrl", server.url() + "/floating/report/click" + query);
            click.addProperty("getActivityUrl", server.url() + "/floating/activity-url" + query);
            return page(slot.get("title").getAsString(),
                    "TAHandler.reportEntrancePosition('" + data.get("entrance") + "');\n"
                            + "TAHandler.reportClosePosition('" + data.get("close") + "');\n"
                            + "TAHandler.reportEntranceData('" + click + "');",
                    "",
                    "TAHandler.closeViewHide();\nTAHandler.close();");
        });
        server.route("/floating/activity-url", r -> {
            JsonObject slot = entrances.getAsJsonObject(r.get("adslotId") + "");
            if (slot == null) {
                return AdServer.Answer.json("{\"code\":\"1\",\"desc\":\"no activity for the slot\"}");
            }
            JsonObject activity = new JsonObject();
            activity.addProperty("activityUrl", server.url() + "/floating/activity?adslotId=" + r.get("adslotId"));
            activity.add("activityMark", slot.get("activityMark"));
            JsonObject answer = new JsonObject();
            answer.addProperty("code", "0");
            answer.add("data", activity);
            return AdServer.Answer.json(answer);
        });

        // The window ads: their page and reports on the stand-in's address.
        for (final String slotId : windows.keySet()) {
            server.slot(slotId, r -> {
                String query = "?adslotId=" + slotId;
                JsonObject ad = new JsonObject();
                ad.addProperty("isSdkType", true);
                ad.addProperty("activityUrl", server.url() + "/window/page" + query);
                ad.addProperty("reportExposureUrl", server.url() + "/window/report/exposure" + query);
                ad.addProperty("reportClickUrl", server.url() + "/window/report/click" + query);
                ad.add("isVisibleOfCloseButton", windows.getAsJsonObject(slotId).get("closeButton"));
                return ad;
            });
        }
        // The window's page: its hot area and close area; a tap on the hot area opens its landing page.
        server.route("/window/page", r -> {
            JsonObject slot = windows.getAsJsonObject(r.get("adslotId") + "");
            if (slot == null) {
                return new AdServer.Answer(404, "text/plain", new byte[0]);
            }
            return page(slot.get("title").getAsString(),
                    "TAHandler.showFloatView(" + area(data.getAsJsonObject("hotArea")) + ");\n"
                            + "TAHandler.showCloseView(" + area(data.getAsJsonObject("closeArea")) + ");",
                    "TAHandler.webViewClickable();\nTAHandler.jumpToLand('" + server.url() + "/floating/land?adslotId=" + r.get("adslotId") + "');",
                    "TAHandler.closeViewHide();\nTAHandler.close();");
        });

        // The activity page: in a popup, its button opens the landing page through the bridge.
        server.route("/floating/activity", r -> html("Activity", "<button onclick=\"WebViewJavascriptBridge.callHandler('jump2Land', {url: '"
                + server.url() + "/floating/land?adslotId=" + r.get("adslotId") + "'})\">Get the gift</button>"));
        server.route("/floating/land", r -> html("Landing page", "<p>Slot " + r.get("adslotId") + "</p>"));

        AdServer.Route ok = r -> AdServer.Answer.json("{\"code\":\"0\",\"desc\":\"success\"}");
        server.route("/floating/report/click", ok);
        server.route("/window/report/exposure", ok);
        server.route("/window/report/click", ok);
    }

    private static String area(JsonObject area) {
        return area.get("left") + ", " + area.get("top") + ", " + area.get("width") + ", " + area.get("height");
    }

    /**
     * A page laid over the host's screen: show() runs once it has loaded, and the SDK calls
     * floatViewClick() and closeViewClick() when its areas are tapped. Each function's calls stand
     * one to a line.
     */
    private static AdServer.Answer page(String title, String show, String floatViewClick, String closeViewClick) {
        return html(title, "<script>\nfunction show() {\n" + show + "\n}\nfunction floatViewClick() {\n" + floatViewClick
                + "\n}\nfunction closeViewClick() {\n" + closeViewClick + "\n}\nfunction backClick() {\n}\nshow();\n</script>");
    }

    private static AdServer.Answer html(String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
        return new AdServer.Answer(200, "text/html;charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
