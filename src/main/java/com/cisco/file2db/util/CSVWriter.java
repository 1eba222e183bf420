package com.cisco.file2db.util;

public class CSVWriter {

    /**
     * Returns the value ready to stand between double quotes: each " is doubled.
     */
    public String processLine(String value) {
        return value.replace("\"", "\"\"");
    }
}
