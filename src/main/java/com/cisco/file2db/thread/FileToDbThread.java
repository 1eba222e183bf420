/*
 * Runs one file-to-database load on its own thread. The constructors store the file, the start and
 * end values, column names with optional sequence names, extra column values, the destination data
 * source and table, and the error columns. run passes these unchanged to
 * FileToDbUtil.readFileAndInsert. An exception is kept rather than thrown, so a caller must read
 * getException after the thread ends, and all data sources in the map are closed when run
 * finishes.
 */
package com.cisco.file2db.thread;

import com.cisco.file2db.util.FileToDbUtil;
import com.cisco.vo.DBDataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FileToDbThread extends Thread{


    private String                              threadId                                                        = null;
    /**
     * Replaced by the constructor argument; the map is kept by reference, so closing its
     * connections in run also closes the caller's data sources.
     */
    private Map<String, DBDataSource>         dbDataSourceMap                                                 = new HashMap<String, DBDataSource>();
    private final File                          file;
    private final long                          start, end;
    private String[]                            columnNameArr;
    private Map <String, String>                columnSeqMap;
    private Map <String, String>                addColMap;
    private String                              desDsName;
    private String                              desTableName;
    private List <String>                       errCols;
    /**
     * Set by run when the load throws; stays null on success.
     */
    private Exception                           exception;
    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public FileToDbThread(String threadId, Map<String, DBDataSource> dbDataSourceMap, File file, long start, long end, String[] columnArr, Map <String, String> addColMap, String desDsName, String desTableName, List <String> errCols) {
        this.threadId = threadId;
        this.dbDataSourceMap = dbDataSourceMap;
        this.file = file;
        this.start = start;
        this.end = end;
        // Split "NAME SEQ#seq" entries into column names and their sequences
        this.columnNameArr = new String[columnArr.length];
        this.columnSeqMap = new HashMap<String, String>();
        updateColumnArr(columnArr, columnNameArr, columnSeqMap);
        this.addColMap = addColMap;
        this.desDsName = desDsName;
        this.desTableName = desTableName;
        this.errCols = errCols;
    }

    /**
     * Same as the other constructor, but takes column names and the sequence map already separated
     * and does no parsing.
     */
    public FileToDbThread(String threadId, Map<String, DBDataSource> dbDataSourceMap, File file, long start, long end, String[] columnNameArr, Map <String, String> columnSeqMap, Map <String, String> addColMap, String desDsName, String desTableName, List <String> errCols) {
        this.threadId = threadId;
        this.dbDataSourceMap = dbDataSourceMap;
        this.file = file;
        this.start = start;
        this.end = end;
        this.columnNameArr = columnNameArr;
        this.columnSeqMap = columnSeqMap;
        this.addColMap = addColMap;
        this.desDsName = desDsName;
        this.desTableName = desTableName;
        this.errCols = errCols;
    }

    @Override
    public void run() {
        try{
            FileToDbUtil fileToDbUtility = new FileToDbUtil(threadId, dbDataSourceMap);
            fileToDbUtility.readFileAndInsert(file, start, end, columnNameArr, columnSeqMap, addColMap, desDsName, desTableName, errCols);
        }catch(Exception ex){
            // Kept instead of rethrown because run cannot throw checked exceptions; callers read
            // it through getException.
            exception = ex;
        }finally{
            // Runs on success and failure alike, closing every non-null data source in the map,
            // including ones the load did not use.
            closeAllConnections(dbDataSourceMap);
        }
    }

    /**
     * Each entry is split on single spaces; the first token becomes the column name, and any later
     * token starting with SEQ# maps that name to the text after the prefix. For example, "ID
     * SEQ#ID_SEQ" gives name ID and entry ID -> ID_SEQ, while "NAME" gives only NAME.
     * columnNameArr must be at least as long as columnArr, and if several SEQ# tokens appear, the
     * last one wins.
     */
    public static void updateColumnArr(String[] columnArr, String[] columnNameArr, Map <String, String> columnSeqMap){
        String[] columnArrEle = null;
        for(int i=0; i<columnArr.length; i++){
            // The -1 limit keeps trailing empty tokens; empty tokens from extra spaces never match
            // SEQ#.
            columnArrEle = columnArr[i].split(" ", -1);
            columnNameArr[i] = columnArrEle[0];
            if(columnArrEle.length > 1){
                for(int j=1; j<columnArrEle.length; j++){
                    if(columnArrEle[j].startsWith("SEQ#"))
                        columnSeqMap.put(columnArrEle[0], columnArrEle[j].substring(4));
                }
            }
        }
    }

    public static void closeAllConnections(Map<String, DBDataSource> dbDataSourceMap){
        Iterator<String> iterator = dbDataSourceMap.keySet().iterator();
        DBDataSource dbDataSource = null;
        while(iterator.hasNext()){
            dbDataSource = dbDataSourceMap.get(iterator.next());
            if(dbDataSource != null) dbDataSource.closeConnection();
        }
    }

    /**
     * Sample run: reads the header line of a CSV file, then starts one loader thread with one
     * extra fixed column and RULENAME as the error column.
     */
    public static void main(String[] args)throws Exception{
        File file = new File("C:/Users/user1/Desktop/Projects/SDG/Docs/2014 Q1 Requirements/SDG Rules/Loaded Rules/SDG_Rules_-DealSize_Test.csv");
        FileReader fr = new FileReader(file);
        BufferedReader br = new BufferedReader(fr);
        String headerLine = br.readLine();
        System.out.println(headerLine);
        String tableHeaderLine = "RULENAME,STARTDATE,ENDDATE,RULEPRIORITY,ERPFAMILY,FAMILYTYPE,NODEID,FROMBAND,TOBAND,BANDDISCOUNT,REFURBISH_BANDDISCOUNT,OBJECT_ID";
        br.close();
        fr.close();

        Map<String, DBDataSource> dbDataSourceMap = new HashMap<String, DBDataSource>();
        dbDataSourceMap.put("brmsdev", new DBDataSource(null, "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=db-host.example)(PORT=1524))(CONNECT_DATA=(SID=BRMSDEV)(Server=Dedicated)))", "covc", "PASSWORD"));

        Map <String, String> addColMap = new HashMap<String, String>();
        addColMap.put("USER_ID", "user1Test");

        List <String> errCol = new ArrayList<String>();
        errCol.add("RULENAME");

        // Start is the header length plus 2 and end is -1; the thread is started but not joined,
        // so its exception is never read here.
        FileToDbThread fileToDbThread = new FileToDbThread("Thread"+0, dbDataSourceMap, file, headerLine.length()+2, -1L, tableHeaderLine.split(","), addColMap, "brmsdev", "grid_simulationdealsize_test", errCol);
        fileToDbThread.start();
    }
}
