/*
 * Holds the settings for one database-to-database copy: an initial and a main query, a where list,
 * a value map, a delete query, source and target database names, a target table, a timer action
 * and a log file path. Every field starts null except timerAction, and three setters filter what
 * they accept.
 */
package com.cisco.db2db.vo;

import java.util.List;
import java.util.Map;

public class Db2DbVO{

    private String initQuery = null;
    private String query = null;
    private List<String> whereList = null;
    private Map<String, Object> nvlMap = null;
    private String deleteQuery = null;
    private String srcDb = null;
    private String targetTb = null;
    private String targetDb = null;
    /**
     * Default action, kept when setTimerAction gets null or an empty string.
     */
    private String timerAction = "insertOrUpdateAndDelete";
    private String logFilePath = null;

    public String getInitQuery() {
        return initQuery;
    }

    public void setInitQuery(String initQuery) {
        this.initQuery = initQuery;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public List<String> getWhereList() {
        return whereList;
    }

    public void setWhereList(List<String> whereList) {
        this.whereList = whereList;
    }

    public Map<String, Object> getNvlMap() {
        return nvlMap;
    }

    public void setNvlMap(Map<String, Object> nvlMap) {
        this.nvlMap = nvlMap;
    }

    public String getDeleteQuery() {
        return deleteQuery;
    }

    public void setDeleteQuery(String deleteQuery) {
        // An empty string leaves the current value unchanged; null is not equal to "", so null is
        // stored.
        if(!"".equals(deleteQuery)) this.deleteQuery = deleteQuery;
    }

    public String getSrcDb() {
        return srcDb;
    }

    public void setSrcDb(String srcDb) {
        this.srcDb = srcDb;
    }

    public String getTargetTb() {
        return targetTb;
    }

    public void setTargetTb(String targetTb) {
        this.targetTb = targetTb;
    }

    public String getTargetDb() {
        return targetDb;
    }

    public void setTargetDb(String targetDb) {
        this.targetDb = targetDb;
    }

    public String getTimerAction() {
        return timerAction;
    }

    public void setTimerAction(String timerAction) {
        // Unlike the other filtering setters, this one rejects null as well, so timerAction is
        // never null.
        if(timerAction != null && !"".equals(timerAction)) this.timerAction = timerAction;
    }

    public String getLogFilePath() {
        return logFilePath;
    }

    public void setLogFilePath(String logFilePath) {
        // Same rule as setDeleteQuery: an empty string is ignored, null is stored.
        if(!"".equals(logFilePath)) this.logFilePath = logFilePath;
    }

}
