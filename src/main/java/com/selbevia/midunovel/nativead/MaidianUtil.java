package com.selbevia.midunovel.nativead;

import com.selbevia.midunovel.base.util.FoxBaseMaidianUtil;

/**
 * An Ad's life event (init, show, hide, destroy) as a bury point of the base SDK.
 */
class MaidianUtil {
    private static final int TYPE = 0;
    private final String mEvent;
    private final Ad mAd;

    private MaidianUtil(String event, Ad ad) {
        mEvent = event;
        mAd = ad;
    }

    static MaidianUtil build(String event, Ad ad) {
        return new MaidianUtil(event, ad);
    }

    void post() {
        FoxBaseMaidianUtil.build(TYPE)
                .set("event", mEvent)
                .set("app_key", TuiaAdConfig.getAppKey())
                .set("slot_id", mAd.getSlotId())
                .set("user_id", mAd.getUserId())
                .post();
    }
}
