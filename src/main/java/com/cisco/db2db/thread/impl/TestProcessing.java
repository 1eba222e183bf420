/*
 * Sets up and runs database-to-database copy jobs by hand, with one configuration per static
 * method. Each method registers named connection settings in a map, builds Db2DbVO job descriptors
 * whose source and target fields refer to those map keys, then gets a DbToDbProcessor from
 * getInstance with a job label, the map and the job list. The run happens only when
 * processInsertOrUpdate is called, so the map and list must be fully filled before getInstance.
 * Only main runs when the class is launched.
 */
package com.cisco.db2db.thread.impl;

import com.cisco.db2db.thread.DbToDbProcessor;
import com.cisco.db2db.vo.Db2DbVO;
import com.cisco.vo.DBDataSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestProcessing {

	/**
	 * Copies within a single data source: both the source and target keys name "brmsDb", so the
	 * "cg1Db" entry is registered but this job never refers to it.
	 */
	public static void main_11(String [] args){
		
		Map<String,DBDataSource> dbDataSourceMap  = new HashMap<String,DBDataSource>();
		DBDataSource dbDataSource=null;
		
			
			// The variable is reassigned to a new DBDataSource rather than changed in place, so
			// the entry already stored in the map under the earlier key stays as it was.
			dbDataSource = new DBDataSource(null,
					"jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=dev-workstation.example)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=XE)(Server=Dedicated)))",
					"demo", "<password4>");
			dbDataSourceMap.put("cg1Db", dbDataSource);
			
			dbDataSource = new DBDataSource(null,
					"jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS_LIST=(LOAD_BALANCE=ON)(FAILOVER=ON)(ADDRESS=(PROTOCOL=TCP)(HOST=db-stg-1.example)(PORT=1532))(ADDRESS=(PROTOCOL=TCP)(HOST=db-stg-2.example)(PORT=1532)))(CONNECT_DATA=(SERVICE_NAME=STGDB.example)(SERVER=DEDICATED)))",
					"app_user", "<password1>");
			dbDataSourceMap.put("brmsDb", dbDataSource);
			
		List<Db2DbVO> db2DbVOList = new ArrayList<Db2DbVO>();
		Db2DbVO db2DbVO = null;
		
		// Column names handed to the job as its where list, which keeps the order they are added
		// in.
		List<String> whereList = new ArrayList<String>();
		whereList.add("VARCHAR2_COL");
		whereList.add("NVARCHAR2_COL");
		whereList.add("VARCHAR_COL");
		
		// Column-to-value pairs passed as the job's nvl map; only VARCHAR_COL has an entry here.
		Map<String,Object> nvlMap = new HashMap<String,Object>();
		nvlMap.put("VARCHAR_COL", "abc");
		
		db2DbVO = new Db2DbVO();
		db2DbVO.setInitQuery("");
		db2DbVO.setQuery("SELECT * FROM SRC_TABLE");
		db2DbVO.setWhereList(whereList);
		db2DbVO.setNvlMap(nvlMap);
		// Must equal a key put into dbDataSourceMap above, because the job refers to its
		// connections only by these strings.
		db2DbVO.setSrcDb("brmsDb");
		db2DbVO.setTargetDb("brmsDb");
		db2DbVO.setTargetTb("TRG_TABLE");
		db2DbVOList.add(db2DbVO);
		
		DbToDbProcessor dbProcessor;
		
		// Setup only; getInstance is outside the timed span, so the printed time covers
		// processInsertOrUpdate alone.
		dbProcessor = DbToDbProcessor.getInstance("TestProcessing", dbDataSourceMap, db2DbVOList);
		long dateBeforeProcessingJob = new Date().getTime();
		dbProcessor.processInsertOrUpdate();
		// Elapsed time is the difference of two epoch-millisecond readings, so a start of 1000 and
		// an end of 3500 print "Time taken : 2500 milliseconds.". With no try block here, any
		// runtime exception ends the method before this line prints.
		System.out.println("Time taken : "+(new Date().getTime() - dateBeforeProcessingJob)+" milliseconds.");
	}
/**
 * Pulls invoice rows from the "cg1Db" source into a table on "brmsDb", keyed on a single column.
 */
public static void main_1(String [] args){
		
	List<Db2DbVO> db2DbVOList = new ArrayList<Db2DbVO>();
	Db2DbVO db2DbVO = null;
	
	List whereList = null;
	Map<String,DBDataSource> dbDataSourceMap  = new HashMap<String,DBDataSource>();
	DBDataSource dbDataSource=null;
	
		dbDataSource = new DBDataSource(null,
				"jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS_LIST=(LOAD_BALANCE=ON)(FAILOVER=ON)(ADDRESS=(PROTOCOL=TCP)(HOST=203.0.113.10)(PORT=1841))(ADDRESS=(PROTOCOL=TCP)(HOST=203.0.113.11)(PORT=1841))(ADDRESS=(PROTOCOL=TCP)(HOST=203.0.113.12)(PORT=1841)))(CONNECT_DATA=(SERVICE_NAME=SRCDB.example)(SERVER=DEDICATED)))",
				"report_user", "<password3>");
		dbDataSourceMap.put("cg1Db", dbDataSource);
		
		dbDataSource = new DBDataSource(null,
				"jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=db-dev-1.example)(PORT=1524))(CONNECT_DATA=(SID=BRMSDEV)(Server=Dedicated)))",
				"app_user", "<password2>");
		dbDataSourceMap.put("brmsDb", dbDataSource);
		
		Map<String,Object> nvlMap = new HashMap<String,Object>();
		whereList = new ArrayList<String>();
		whereList.add("CUSTOMER_TRANSACTION_ID");
		
		db2DbVO = new Db2DbVO();
		// Joins the transaction table to party and account tables with outer joins marked (+).
		// Rows with no matching ship-to or bill-to party are still kept. Rows are limited to those
		// created after midnight 2000 days before the current date.
		db2DbVO.setInitQuery(" SELECT 'CG1' data_source, ct.bill_to_site_use_id       bid, ct.customer_trx_id customer_transaction_id, (Select TO_NUMBER(account_number) from hz_cust_accounts where cust_account_id=ct.bill_to_customer_id and status='A' and rownum=1)  cid, ct.bill_to_customer_id bill_to_customer_id, ct.ship_to_site_use_id ship_to_site, ct.ship_to_customer_id ship_to_customer, ct.trx_number invoice, ct.invoice_currency_code trx_currency, ct.purchase_order po, ct.interface_header_attribute1 so, ct.trx_date invoice_date, bill_hp.party_name customer_name, ship_hp.party_name party_name, ct.org_id org_id,ct.STATUS_TRX  status FROM ra_customer_trx_all ct, hz_parties ship_hp, hz_cust_accounts ship_hca, hz_cust_accounts bill_hca, hz_parties bill_hp WHERE 1 = 1 AND ct.creation_date > trunc(sysdate - 2000) AND ct.ship_to_customer_id = ship_hca.cust_account_id(+) AND ship_hca.party_id = ship_hp.party_id(+) AND ct.bill_to_customer_id =bill_hca.cust_account_id(+) AND bill_hca.party_id = bill_hp.party_id(+) ");
		// Reads only rows whose batch_id is at most the largest batch_id that the transient events
		// table records for this table name.
		db2DbVO.setQuery("SELECT OBJECT_ID,        INVOICE,        CID,        BID,        TRX_CURRENCY,        INVOICE_DATE,        CREATION_DATE,        SO,        PO,        STATUS,        PARTY_NAME,        CUSTOMER_NAME,        ORG_ID,        CUSTOMER_TRANSACTION_ID,        BILL_TO_CUSTOMER_ID,        SHIP_TO_SITE,        SHIP_TO_CUSTOMER,        DATA_SOURCE,        INTERFACE_HEADER_ATTRIBUTE1,        INTERFACE_HEADER_ATTRIBUTE2,        INTERFACE_HEADER_ATTRIBUTE3,        INTERFACE_HEADER_ATTRIBUTE4,        INTERFACE_HEADER_ATTRIBUTE5,        INTERFACE_HEADER_ATTRIBUTE6,        INTERFACE_HEADER_ATTRIBUTE7,        INTERFACE_HEADER_ATTRIBUTE8,        INTERFACE_HEADER_CONTEXT,        DEFAULT_USSGL_TRX_CODE_CONTEXT,        INTERFACE_HEADER_ATTRIBUTE10,        INTERFACE_HEADER_ATTRIBUTE11,        INTERFACE_HEADER_ATTRIBUTE12,       INTERFACE_HEADER_ATTRIBUTE13,        INTERFACE_HEADER_ATTRIBUTE14,        INTERFACE_HEADER_ATTRIBUTE15,        INTERFACE_HEADER_ATTRIBUTE9,        TRANSACTION_TYPE,        TRX_AMOUNT,        TAX_AMOUNT,        FREIGHT_AMOUNT,        BILL_TO_STATE,        BILL_TO_COUNTRY,        SHIP_TO_STATE,        SHIP_TO_COUNTRY,        OPERATING_UNIT,        DUE_DATE,        TOTAL_OUTSTANDING,        TERMS,        COLLECTOR_BASE,        BATCH_ID,        SRC_LAST_UPDATE_DATE,        LAST_UPDATE_DATE,        INS_UPD_FLAG,        ATTRIBUTE2,        PAYMENT_LAST_UPDATE_DATE   FROM XXICM.XXICM_INVOICE_DETAILS_ALL WHERE batch_id <=              (SELECT MAX (batch_id)                  FROM xxicm.xxicm_transient_events                 WHERE table_name = 'XXICM.XXICM_INVOICE_DETAILS_ALL')");
		db2DbVO.setWhereList(whereList);
		db2DbVO.setNvlMap(nvlMap);
		db2DbVO.setSrcDb("cg1Db");
		db2DbVO.setTargetDb("brmsDb");
		db2DbVO.setDeleteQuery("");
		// Target table name as a plain string; this method and main differ only in its letter
		// case.
		db2DbVO.setTargetTb("ICMS_INVOICE_DETAILS_NewDegn");
		db2DbVOList.add(db2DbVO);
		
		
		System.out.println("Incremental Invoice batch execution initiated-----------------------------------------------------------new design");
		
	DbToDbProcessor dbProcessor;
		// getInstance is inside the try as well, so a failure while building the processor is also
		// caught and printed.
		try {
			dbProcessor = DbToDbProcessor.getInstance("Inc Invoice Details", dbDataSourceMap, db2DbVOList);
			dbProcessor.processInsertOrUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Printed whether or not the run threw, since the catch above only prints the stack trace
		// and carries on.
		System.out.println("Incremental Invoice batch execution complete-----------------------------------------------------------new design");

	}
	/**
	 * Launch entry point: runs the same invoice job as main_1 but against the workstation and
	 * staging connections, with a two-column key and a single-row source query.
	 */
	public static void main(String [] args){
		
		List<Db2DbVO> db2DbVOList = new ArrayList<Db2DbVO>();
		Db2DbVO db2DbVO = null;
		
		// Declared with the raw List type and then given an ArrayList<String>, so the column names
		// are Strings even though the declaration does not check that.
		List whereList = null;
		Map<String,DBDataSource> dbDataSourceMap  = new HashMap<String,DBDataSource>();
		DBDataSource dbDataSource=null;
		
			dbDataSource = new DBDataSource(null,
					"jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=dev-workstation.example)(PORT=1521))(CONNECT_DATA=(SERVICE_NAME=XE)(Server=Dedicated)))",
					"demo", "<password4>");
			dbDataSourceMap.put("cg1Db", dbDataSource);
			
			dbDataSource = new DBDataSource(null,
					"jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS_LIST=(LOAD_BALANCE=ON)(FAILOVER=ON)(ADDRESS=(PROTOCOL=TCP)(HOST=db-stg-1.example)(PORT=1532))(ADDRESS=(PROTOCOL=TCP)(HOST=db-stg-2.example)(PORT=1532)))(CONNECT_DATA=(SERVICE_NAME=STGDB.example)(SERVER=DEDICATED)))",
					"app_user", "<password2>");
			dbDataSourceMap.put("brmsDb", dbDataSource);
			
			Map<String,Object> nvlMap = new HashMap<String,Object>();
			whereList = new ArrayList<String>();
			// Two columns are given here, DATA_SOURCE and CUSTOMER_TRANSACTION_ID, where main_1
			// gives only the latter.
			whereList.add("DATA_SOURCE");
			whereList.add("CUSTOMER_TRANSACTION_ID");
			
			db2DbVO = new Db2DbVO();
			db2DbVO.setInitQuery(" SELECT 'CG1' data_source, ct.bill_to_site_use_id       bid, ct.customer_trx_id customer_transaction_id, (Select TO_NUMBER(account_number) from hz_cust_accounts where cust_account_id=ct.bill_to_customer_id and status='A' and rownum=1)  cid, ct.bill_to_customer_id bill_to_customer_id, ct.ship_to_site_use_id ship_to_site, ct.ship_to_customer_id ship_to_customer, ct.trx_number invoice, ct.invoice_currency_code trx_currency, ct.purchase_order po, ct.interface_header_attribute1 so, ct.trx_date invoice_date, bill_hp.party_name customer_name, ship_hp.party_name party_name, ct.org_id org_id,ct.STATUS_TRX  status FROM ra_customer_trx_all ct, hz_parties ship_hp, hz_cust_accounts ship_hca, hz_cust_accounts bill_hca, hz_parties bill_hp WHERE 1 = 1 AND ct.creation_date > trunc(sysdate - 2000) AND ct.ship_to_customer_id = ship_hca.cust_account_id(+) AND ship_hca.party_id = ship_hp.party_id(+) AND ct.bill_to_customer_id =bill_hca.cust_account_id(+) AND bill_hca.party_id = bill_hp.party_id(+) ");
			// The rownum = 1 filter returns at most one row. That row holds all columns of A plus
			// A.PLA selected a second time.
			db2DbVO.setQuery("Select A.*, A.PLA from XXICM_INVOICE_DETAILS_ALL A where rownum = 1");
			db2DbVO.setWhereList(whereList);
			db2DbVO.setNvlMap(nvlMap);
			db2DbVO.setSrcDb("cg1Db");
			db2DbVO.setTargetDb("brmsDb");
			db2DbVO.setDeleteQuery("");
			db2DbVO.setTargetTb("ICMS_INVOICE_DETAILS_NEWDEGN");
			db2DbVOList.add(db2DbVO);
			
			
			System.out.println("Incremental Invoice batch execution initiated");
			
		DbToDbProcessor dbProcessor;
		try {
			dbProcessor = DbToDbProcessor.getInstance("Inc Invoice Details", dbDataSourceMap, db2DbVOList);
			dbProcessor.processInsertOrUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		System.out.println("Incremental Invoice new design  batch execution complete");
	}
}
