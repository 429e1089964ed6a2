package com.selbevia.midunovel.base.util;

import java.io.File;

/**
 * Files of the download folder.
 */
public final class FoxBaseFileUtils {

    /**
     * Renames the file within its folder; false when it is missing or the name is taken.
     */
    public static boolean rename(File file, String newName) {
        if (file == null || !file.exists() || FoxBaseCommonUtils.isEmpty(newName)) {
            return false;
        }
        if (newName.equals(file.getName())) {
            return true;
        }
        File newFile = new File(file.getParent(), newName);
        return !newFile.exists() && file.renameTo(newFile);
    }

    public static boolean delete(File file) {
        return file != null && (!file.exists() || file.delete());
    }
}
