package com.selbevia.midunovel.base.data;

import java.util.HashMap;

/**
 * An ad's tracking-point fields as the ad service gives them; sent back with the ad's download
 * events (FoxBaseMaidianUtil.postDownload).
 */
public class FoxBaseSdkDsmLogRspBean extends HashMap<String, String> {
}
