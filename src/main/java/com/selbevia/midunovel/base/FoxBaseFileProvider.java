package com.selbevia.midunovel.base;

import android.support.v4.content.FileProvider;

//对v4 FileProvider的拓展。可扩展APP的FileProvider，也可使用当前的未改动
public class FoxBaseFileProvider extends FileProvider {
}
