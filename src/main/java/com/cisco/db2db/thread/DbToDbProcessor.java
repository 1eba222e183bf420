/*
 * Keeps at most one processor per uniqueId in a static map shared by all callers in the JVM; the
 * constructor is private, so getInstance is the only way to obtain one.
 */
package com.cisco.db2db.thread;

import com.cisco.db2db.vo.Db2DbVO;
import com.cisco.vo.DBDataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbToDbProcessor extends AbstractDbToDbProcessor {
	private static Map<String, DbToDbProcessor> dbToDbProcessorMap = new HashMap<String, DbToDbProcessor>();
	
	private DbToDbProcessor(String uniqueId, Map<String, DBDataSource> dbDataSourceMap, List<Db2DbVO> db2DbVOList) {
		super(uniqueId, dbDataSourceMap, db2DbVOList);
	}
	
	public synchronized static DbToDbProcessor getInstance(String uniqueId, Map<String, DBDataSource> dbDataSourceMap,
			List<Db2DbVO> db2DbVOList) {
		DbToDbProcessor dbToDbProcessor = dbToDbProcessorMap.get(uniqueId);
		
		// Later calls with the same id return the first instance and ignore the data-source map
		// and VO list they pass.
		if(dbToDbProcessor == null){
			dbToDbProcessor = new DbToDbProcessor(uniqueId, dbDataSourceMap, db2DbVOList);
			dbToDbProcessorMap.put(uniqueId, dbToDbProcessor);
		}
		
		return dbToDbProcessor;
	}
	
}
