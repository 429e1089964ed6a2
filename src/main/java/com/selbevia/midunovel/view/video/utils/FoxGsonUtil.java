package com.selbevia.midunovel.view.video.utils;

import com.selbevia.midunovel.base.util.FoxBaseGsonUtil;

/**
 * The view module's name for the base module's JSON helper.
 */
public class FoxGsonUtil extends FoxBaseGsonUtil {
}
