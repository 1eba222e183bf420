/*
 * Exports the result of a SQL query to a delimited text file. saveToFile deletes any file at the
 * path, appends the header, then hands off to queryAndWriteFile. queryAndWriteFile takes a
 * connection by data source name, streams the rows, turns each column into text through getData
 * and appends the rows in batches. getData formats dates, blanks nulls and quotes values through
 * the shared CSVWriter, and progress and timings go to standard output with the thread id.
 */
package com.cisco.db2file.util;

import com.cisco.file2db.util.CSVWriter;
import com.cisco.vo.DBDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DbToFileUtil{

    private CSVWriter                       csvWriter                                   = new CSVWriter();
    public enum FileType {CSV, TXT};

    private DateFormat                      df                                          = new SimpleDateFormat ("MM/dd/yyyy");
    /**
     * Rows per batch and also the JDBC fetch size; the constructor taking a thread id raises it to
     * 1000, while the other constructor keeps 500.
     */
    private int                             thresholdLimit                              = 500;  // Setting to process only 500 records at once
    private String                          threadId                                    = "Thread-" + Math.random();
    private Map<String, DBDataSource>     dbDataSourceMap                             = null;                                 // For Multiple DataSource

    public DbToFileUtil(String threadId, Map<String, DBDataSource> dbDataSourceMap) {
        this.threadId = threadId;
        this.dbDataSourceMap = dbDataSourceMap;
        this.thresholdLimit = 1000;
    }

    public DbToFileUtil(Map<String, DBDataSource> dbDataSourceMap) {
        this.dbDataSourceMap = dbDataSourceMap;
    }

    public void saveToFile(String queryString, String srcDsName, String fileLoc, FileType fileType, String separator, String fileHeader) throws Exception {
        File file = new File(fileLoc);
        // The old file is removed first so the header starts a fresh file; appending alone would
        // add to earlier output.
        file.delete();
        FileUtil.appendToFile(file, fileHeader);
        // CSV and TXT are written the same way with the caller's separator; any other type fails
        // only after the header is already written.
        if(FileType.CSV.equals(fileType) || FileType.TXT.equals(fileType)){
            queryAndWriteFile(queryString, srcDsName, file, separator);
        }else{
            throw new Exception("Filetype not supported.");
        }
    }

    public void queryAndWriteFile(String queryString, String srcDsName, File file) throws Exception {
        queryAndWriteFile(queryString, srcDsName, file, ",");
    }

    /**
     * Runs the query and appends each result row to the file,
     * writing in batches of thresholdLimit rows.
     */
    public void queryAndWriteFile(String queryString, String srcDsName, File file, String separator) throws Exception {
        System.out.println(threadId+"\t"+ new Date()+"\t"+"Started queryAndWriteFile");

        Statement stat = null;
        ResultSet rs = null;
        ResultSetMetaData rsmd = null;
        int columnCount = 0;

        try {
            long startTime = new Date().getTime();
            // Fails with a NullPointerException when the map has no entry for srcDsName; only the
            // statement and result set are closed here, not the connection.
            Connection con = dbDataSourceMap.get(srcDsName).getConn();
            long endTime = new Date().getTime();
            System.out.println(threadId+"\t"+ new Date()+"\t"+"Total time taken for "+srcDsName+" connection : " + ((endTime - startTime)/1000) + " seconds.");

            stat = con.createStatement();
            stat.setFetchSize(thresholdLimit);

            startTime = new Date().getTime();
            rs = stat.executeQuery(queryString);
            endTime = new Date().getTime();
            System.out.println(threadId+"\t"+ new Date()+"\t"+"Total time taken for select query : " + ((endTime - startTime)/1000) + " seconds.");

            rsmd = rs.getMetaData();
            columnCount = rsmd.getColumnCount();

            int totalCount = 0;
            int insertCount = 0;
            StringBuffer fileLines = new StringBuffer("");
            StringBuffer fileLine = new StringBuffer("");
            // An empty result skips the loop, so the file holds only the header.
            if(rs.next()){
                while(true){

                    // JDBC columns are 1-based; the separator goes between columns but not after
                    // the last one.
                    for (int i = 1; i <= columnCount; i++ ) {
                        if(i < columnCount){
                            fileLine.append(getData(rs, i, separator)+separator);
                        }else{
                            fileLine.append(getData(rs, i, separator));
                        }
                    }

                    // Each row starts with a line break, so the header needs no trailing newline
                    // and the file ends without one.
                    fileLines.append("\n"+fileLine);

                    fileLine = new StringBuffer("");
                    insertCount++;
                    totalCount++;

                    // When the batch is full, the short-circuit skips rs.next() here and the check
                    // below advances the cursor after flushing; otherwise rs.next() here moves to
                    // the next row, and a false result flushes the last partial batch. With a
                    // limit of 1000 and 2500 rows, the flushes hold 1000, 1000 and 500 rows.
                    if(insertCount >= thresholdLimit || !rs.next()){
                        FileUtil.appendToFile(file, fileLines.toString());

                        insertCount=0;
                        fileLines = new StringBuffer("");
                        fileLine = new StringBuffer("");

                        if(!rs.next())
                            break;
                    }

                }
            }
            System.out.println(threadId+"\t"+ new Date()+"\t"+"Total select query results : " + totalCount);

            System.out.println(threadId+"\t"+ new Date()+"\t"+"Ended queryAndWriteFile");

        }catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(threadId+"\t"+ new Date()+"\t"+"Exception Occured : " + ex.getMessage());

            // Logged and then rethrown, so callers still see the failure; the finally block closes
            // the result set and statement either way.
            throw ex;
        } finally {
            try{

                if(rs != null) rs.close();
                if(stat != null) stat.close();
            }catch (SQLException sqlEx) {
                sqlEx.printStackTrace();
            }
        }
    }

    private String getData(ResultSet rs, int i, String separator) throws Exception{
        Object obj = rs.getObject(i);
        String str = null;
        try{
            if(obj instanceof java.sql.Date){
                // Dates and timestamps both use MM/dd/yyyy, so any time of day in a Timestamp is
                // dropped.
                return df.format((java.sql.Date) obj);
            }else if (obj instanceof Timestamp){
                return df.format((Timestamp)obj);
            }else if(obj == null){
                return "";
            }else{
                // For example, with separator "|" the value a|b is quoted after passing through
                // csvWriter.processLine, while abc is written as is.
                str = obj.toString();
                // A value holding a comma, the separator, a quote or a line break is quoted.
                return (stringContainsComma(str) || str.contains(separator) || str.indexOf('"') != -1
                        || str.indexOf('\n') != -1 || str.indexOf('\r') != -1 ? ('"' + csvWriter.processLine(str) + '"') : str);
            }
        }catch(Exception e){
                throw e;
        }
    }
    

    private boolean stringContainsComma(String str) {

        // Checked apart from the separator, so a comma forces quoting even when the file uses
        // another separator.
        if (str.indexOf(",") != -1) {
            return true;
        }
        return false;
    }

    public static void main(String[] args) throws Exception{

        // Sample run: exports one query to a CSV file with a fixed header through a single named
        // data source.
        Map<String,DBDataSource> dbDataSourceMap = new HashMap<String, DBDataSource>();
        dbDataSourceMap.put("currentSchema", new DBDataSource(null, "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=db-host.example)(PORT=1524))(CONNECT_DATA=(SID=BRMSDEV)(Server=Dedicated)))", "cdas", "PASSWORD"));

        DbToFileUtil dbToFileUtil = new DbToFileUtil(dbDataSourceMap);

        String fileLoc = "C:/Users/user1/Desktop/Projects/SDG/Docs/2015 Q1 Requirements/SDG Rules/MarginDownload.csv";
        String fileHeader = "RuleName,StartDate,EndDate,NodeName,SCMS,HierarchyType,HierarchyLevel,HierarchyValue,FromBand,ToBand,BandDiscount,Refurbish Band Discount,Object_Id";            
        dbToFileUtil.saveToFile("select RULENAME, STARTDATE, ENDDATE, NODEID, SCMS, HIERARCHYTYPE, HIERARCHYLEVEL, ERPFAMILY, FROMBAND, TOBAND, BANDDISCOUNT, REFURBISH_BANDDISCOUNT, OBJECT_ID from grid_margin", "currentSchema", fileLoc, FileType.CSV, ",", fileHeader);
    }

}
