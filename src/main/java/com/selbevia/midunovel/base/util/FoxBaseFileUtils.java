/*
 * Renames and deletes files, reporting success as a boolean instead of throwing.
 */
package com.selbevia.midunovel.base.util;

import java.io.File;

public final class FoxBaseFileUtils {

    /**
     * Renames the file within its folder; false when it is absent or a file of the new name is
     * already there.
     */
    public static boolean rename(File file, String newName) {
        if (file == null || !file.exists() || FoxBaseCommonUtils.isEmpty(newName)) {
            return false;
        }
        // A name equal to the current one counts as done without touching the disk.
        if (newName.equals(file.getName())) {
            return true;
        }
        File newFile = new File(file.getParent(), newName);
        // The exists check comes first, so an existing file is never replaced; renameTo's own
        // result reports a failed move.
        return !newFile.exists() && file.renameTo(newFile);
    }

    public static boolean delete(File file) {
        // A null file fails and a file already absent counts as deleted; File.delete fails on a
        // folder that is not empty.
        return file != null && (!file.exists() || file.delete());
    }
}
