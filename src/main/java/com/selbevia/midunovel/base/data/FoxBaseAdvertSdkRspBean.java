package com.selbevia.midunovel.base.data;

/**
 * An ad's operation info as the ad service gives it; the SDK reads none of it.
 */
public class FoxBaseAdvertSdkRspBean {
}
