/*
 * STAND-IN (see AdServer): the base module's endpoints — common config, crash reports,
 * bury points and the collection reports.
 */
package standin;

import java.util.Map;
import java.util.TreeMap;

final class BaseRoutes {

    static void register(final AdServer server) {
        // The config query signs its sorted fields: sha1("appKey=..&deviceId=..&..").
        server.route("/sdk/put/queryCommonConfig", r -> {
            Map<String, String> fields = new TreeMap<>(r.params);
            fields.remove("signature");
            StringBuilder text = new StringBuilder();
            for (Map.Entry<String, String> e : fields.entrySet()) {
                text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
            }
            r.signed = server.secretOf(r.get("appKey")) != null && AdServer.sha1(text.toString()).equals(r.get("signature"));
            if (!r.signed) {
                return AdServer.Answer.refused("unknown app or bad signature");
            }
            return AdServer.Answer.json("{\"code\":\"0\",\"desc\":\"success\",\"data\":" + server.data().get("config") + "}");
        });
        AdServer.Route signedReport = r -> {
            r.signed = server.checkSigned(r);
            return r.signed ? AdServer.Answer.json("{\"code\":\"0\",\"desc\":\"success\"}")
                    : AdServer.Answer.refused("unknown app or bad signature");
        };
        server.route("/api/v1/activity/reportCrash", signedReport);
        server.route("/sdk/put/collectUserInfo", signedReport);
        server.route("/sdk/put/appUseTime", signedReport);
        server.route("/api/v1/activity/sdkBuryPoint", r -> AdServer.Answer.json("{\"code\":\"0\",\"desc\":\"success\"}"));
    }
}
