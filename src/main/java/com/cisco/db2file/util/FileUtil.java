package com.cisco.db2file.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileUtil {

    /**
     * Appends the text as given, creating the file when it is missing. No line break is added.
     */
    public static void appendToFile(File file, String content) throws IOException {
        FileWriter writer = new FileWriter(file, true);
        try {
            writer.write(content);
        } finally {
            writer.close();
        }
    }
}
