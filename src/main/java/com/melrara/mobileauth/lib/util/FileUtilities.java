package com.melrara.mobileauth.lib.util;

import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStat;

import java.io.IOException;

/**
 * File system helpers for diagnosing a database that cannot be opened.
 */
public class FileUtilities {

    /**
     * The owner of a file, as stat(2) gives it.
     */
    public static class StatStruct {
        public int uid;

        @Override
        public String toString() {
            return "{uid: " + uid + "}";
        }
    }

    /**
     * Returns the stat of the file or directory at the path.
     *
     * @throws IOException when it cannot be read, e.g. because the path does not exist.
     */
    public static StatStruct getStat(String path) throws IOException {
        try {
            StructStat stat = Os.stat(path);
            StatStruct result = new StatStruct();
            result.uid = stat.st_uid;
            return result;
        } catch (ErrnoException e) {
            throw new IOException(e);
        }
    }
}
