/*
 * STAND-IN (see AdServer): what the other screens request — the H5 pages of the video dialog, the
 * landing activity and the web dialogs (/screens/page?screen=), with the calls their pages make
 * (download the screen's app, close, hand over a link), the apps' APKs (/screens/app.apk?screen=,
 * LandingRoutes' small zip) and the WeChat follow panel's data (/screens/wechat). The screens and
 * the panel's data are the "screens" entry of stubs/data/standin.json.
 */
package standin;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

final class ScreensRoutes {

    static void register(final AdServer server) {
        final byte[] apk = LandingRoutes.apk();
        server.route("/screens/page", r -> {
            JsonObject screen = screen(server, r);
            if (screen == null) {
                return new AdServer.Answer(404, "text/plain", new byte[0]);
            }
            String download = !screen.has("packageName") ? "" : "<button onclick=\"TAHandler.download('{&quot;url&quot;:&quot;"
                    + server.url() + "/screens/app.apk?screen=" + r.get("screen") + "&quot;,&quot;packageName&quot;:&quot;"
                    + screen.get("packageName").getAsString() + "&quot;,&quot;applicationName&quot;:&quot;"
                    + screen.get("applicationName").getAsString() + "&quot;,&quot;needDownloadProgress&quot;:true}')\">下载</button>";
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + screen.get("title").getAsString()
                    + "</title></head><body><h3>" + screen.get("title").getAsString() + "</h3>" + download
                    + "<a href=\"/screens/page?screen=land&amp;step=2\">下一页</a><a href=\"weixin://\">打开微信</a>"
                    + "<button onclick=\"TAHandler.toLandingPage(location.origin+'/screens/page?screen=land')\">详情</button>"
                    + "<button onclick=\"TAHandler.closeWebView('watched')\">看完了</button>"
                    + "<button onclick=\"TAHandler.close()\">关闭</button><p id=\"state\"></p><script>"
                    + "function show(t){state.textContent=t}"
                    + "function downloadProgress(p){show('下载中 '+p+'%')}function downloadFail(){show('下载失败')}"
                    + "function downloadSuccess(){show('下载完成')}function installApp(){show('请安装')}"
                    + "function installSuccess(){show('已安装')}function openApp(){show('已安装，打开领奖')}"
                    + "function setGoBackCb(){TAHandler.close()}function getMessage(m){}"
                    + "</script></body></html>";
            return new AdServer.Answer(200, "text/html;charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        });
        server.route("/screens/app.apk", r -> {
            JsonObject screen = screen(server, r);
            return screen == null || !screen.has("packageName") ? new AdServer.Answer(404, "text/plain", new byte[0])
                    : new AdServer.Answer(200, "application/vnd.android.package-archive", apk);
        });
        // The panel's data as the package info gives it, its images on the stand-in.
        server.route("/screens/wechat", r -> {
            JsonObject wechat = server.data().getAsJsonObject("screens").getAsJsonObject("wechat").deepCopy();
            JsonObject images = new JsonObject();
            images.addProperty("popup", server.url() + "/landing/icon.png");
            images.addProperty("add_friend", server.url() + "/landing/icon.png");
            wechat.add("wechatImageMap", images);
            return AdServer.Answer.json(wechat);
        });
    }

    private static JsonObject screen(AdServer server, AdServer.Received r) {
        String name = r.get("screen");
        JsonObject screens = server.data().getAsJsonObject("screens");
        return name != null && !"wechat".equals(name) && screens.has(name) ? screens.getAsJsonObject(name) : null;
    }
}
