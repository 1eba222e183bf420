/*
 * Holds a fixed relation between admin environment names and directory environment names, built
 * once at class load, and answers lookups in either direction, as lists or as joined strings.
 */
package com.cisco.brmspega.util;

import java.util.List;

public class EnvBiListMapCache {
  
  private static BiListMap envBiListMap = new BiListMap();
  private static EnvBiListMapCache envBiListMapCache = new EnvBiListMapCache();
  
  static{
    // Forward lists: POC and DEV each give [POC, DEV], STAGE and LT give [STAGE], PROD gives
    // [PROD]; in reverse, STAGE gives [STAGE, LT].
    envBiListMap.put("POC", "POC");
    envBiListMap.put("POC", "DEV");
    envBiListMap.put("DEV", "POC");
    envBiListMap.put("DEV", "DEV");
    envBiListMap.put("STAGE", "STAGE");
    envBiListMap.put("LT", "STAGE");
    envBiListMap.put("PROD", "PROD");
  }
  
  private EnvBiListMapCache(){}
  
  public static EnvBiListMapCache getInstance(){
    return envBiListMapCache;
  }
  
  /**
   * The lookup is exact and case-sensitive, and an unknown key gives null.
   */
  public List<String> getLdapEnvs(String brmsAdminEnv){
    return envBiListMap.getMapValue(brmsAdminEnv);
  }

  public List<String> getBRMSAdminEnvs(String ldapEnv){
    return envBiListMap.getReverseMapValue(ldapEnv);
  }
  
  /**
   * Uppercases the key, joins its list with separator and wraps it in prefix and postfix, a null
   * one counting as empty; for example ("poc", ",", "(", ")") gives "(POC,DEV)". A key with no
   * mapping gives null, without prefix or postfix.
   */
  public String getLdapEnvs(String brmsAdminEnv, String separator, String prefix, String postfix){
    String ldapEnvStr = null;
    
    List<String> ldapEnvList = getLdapEnvs(brmsAdminEnv.toUpperCase());
    
    if(ldapEnvList != null && ldapEnvList.size() > 0){
      ldapEnvStr = "";
      
      for(String ldapEnv : ldapEnvList){
        ldapEnvStr += ("".equals(ldapEnvStr) ? ldapEnv : (separator + ldapEnv));
      }
    }
    
    return (ldapEnvStr != null) ? ((prefix != null) ? prefix : "") + ldapEnvStr + ((postfix != null) ? postfix : "") : ldapEnvStr;
  }

  public String getBRMSAdminEnvs(String ldapEnv, String separator, String prefix, String postfix){
    String brmsAdminEnvStr = null;
    
    List<String> brmsAdminEnvList = getBRMSAdminEnvs(ldapEnv.toUpperCase());
    
    if(brmsAdminEnvList != null && brmsAdminEnvList.size() > 0){
      brmsAdminEnvStr = "";
      
      for(String brmsAdminEnv : brmsAdminEnvList){
        brmsAdminEnvStr += ("".equals(brmsAdminEnvStr) ? brmsAdminEnv : (separator + brmsAdminEnv));
      }
    }
    
    return (brmsAdminEnvStr != null) ? ((prefix != null) ? prefix : "") + brmsAdminEnvStr + ((postfix != null) ? postfix : "") : brmsAdminEnvStr;
  }
  
  public static void main(String[] args) {
    EnvBiListMapCache.getInstance();
  }
}
