/*
 * STAND-IN (see AdServer): ad serving. Both serving paths check the app key and the signature,
 * then answer {code, desc, data} with the ad of the requested slot (adslotId), as the route of
 * its ad kind registered it with AdServer.slot; an unknown slot gets code 1 and no data, slot
 * 598 an empty body.
 */
package standin;

final class ServingRoutes {

    static void register(final AdServer server) {
        AdServer.Route serving = r -> {
            r.signed = server.checkSigned(r);
            if (!r.signed) {
                return AdServer.Answer.refused("unknown app or bad signature");
            }
            if ("598".equals(r.get("adslotId"))) {
                return new AdServer.Answer(200, "application/json;charset=utf-8", new byte[0]);
            }
            AdServer.Slot slot = server.slotOf(r.get("adslotId"));
            if (slot == null) {
                return AdServer.Answer.json("{\"code\":\"1\",\"desc\":\"no ad for the slot\"}");
            }
            return AdServer.Answer.json("{\"code\":\"0\",\"desc\":\"success\",\"data\":" + slot.ad(r) + "}");
        };
        server.route("/index/serving", serving);
        server.route("/index/sdk/serving", serving);
    }
}
