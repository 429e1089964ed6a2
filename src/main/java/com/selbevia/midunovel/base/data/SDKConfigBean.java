package com.selbevia.midunovel.base.data;

/**
 * The older name of the stored SDK config (tuia_sdk_config); the same data.
 */
public class SDKConfigBean extends FoxBaseSDKConfigBean {
}
