/*
 * Keeps an in-memory map from user ID to LdapData for the members of configured directory groups,
 * rebuilt on a timer, plus a second map filled one user at a time on demand. forceRefreshCache
 * drives each rebuild: refreshCache searches every group and mailer group over one DirContext,
 * loads each member once and collects their group names in tempLdapMap, and switchCache then
 * publishes a copy as ldapMap. The first getInstance call runs the first build in the caller's
 * thread and starts a Timer that repeats it on a new LdapCache instance. getLdapData reads only
 * the published copy, never a build in progress.
 */
package com.cisco.brmspega.util.ldap;

import com.cisco.brmspega.bundles.PropertyLoader;
import com.cisco.brmspega.util.EnvBiListMapCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LdapCache extends TimerTask {

  /**
   * Set by forceRefreshCache once a build has finished, and cleared by switchCache whether or not
   * it published anything.
   */
  private static boolean switchingFlag = false;
  /**
   * Lets forceRefreshCache create the refresh Timer only on its first run.
   */
  private static boolean timerStartInd = false;
  /**
   * The published map read by getLdapData; volatile so that a swap is seen by other threads. It
   * stays null until a build finds at least one user.
   */
  private static volatile Map<String, LdapData> ldapMap = null;
  /**
   * Working map for the build in progress. Only refreshCache and switchCache use it, both under
   * the class lock held by forceRefreshCache.
   */
  private static Map<String, LdapData> tempLdapMap = new HashMap<String, LdapData>();
  private static LdapCache ldapCache = new LdapCache();
  /**
   * Separate per-user cache for getCiscoLdapData. Entries are added on first request and are never
   * refreshed or removed.
   */
  private static Map<String, LdapData> ciscoLdapMap = Collections.synchronizedMap(new HashMap<String, LdapData>());
  
  private LdapCache(){}
  
  @Override
  public void run() {
    forceRefreshCache();
  }
  
  /**
   * Runs on the first getInstance call and then on each timer tick. A failed build is logged and
   * leaves the previous ldapMap in place; refreshCache clears tempLdapMap before the next one.
   */
  private synchronized static void forceRefreshCache(){
    
    try {
      refreshCache();
      switchingFlag = true;
      switchCache();	    	    
    } catch(Exception e){
      System.out.println( "EXCEPTION OCCURED : Exception occured while refreshing the cache " + e.getMessage() + "********************************************");
      e.printStackTrace();
    }
    
    // The first run schedules repeats with ldap_refresh_interval as both delay and period, in
    // milliseconds. The property must parse as an int, or parseInt throws here.
    if(!timerStartInd){
      Timer ldapRefreshTimer = new Timer();	      
      ldapRefreshTimer.scheduleAtFixedRate(new LdapCache(), Integer.parseInt(PropertyLoader.getInstance().getProperty("ldap_refresh_interval")),Integer.parseInt(PropertyLoader.getInstance().getProperty("ldap_refresh_interval")));	      
      timerStartInd = true;   
      
      System.out.println("Jar version : 1.15");
      System.out.println("Cisco.life : " + LdapUtil.strEnv);
      System.out.println("Group filter : " + PropertyLoader.getInstance().getProperty("ldapcache_Mailer_group_lifeCycles"));
    }
  }
  
  private synchronized static void switchCache(){
    try {
      // An empty build is not published, so a search that finds nobody keeps the previous map.
      if(switchingFlag && tempLdapMap.size() > 0){
        // The copy keeps the published map unaffected when tempLdapMap is cleared here and on the
        // next refresh. The old map is left as it is for readers still holding it.
        ldapMap = new HashMap<String, LdapData>(tempLdapMap);
        tempLdapMap.clear();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }finally{
      switchingFlag = false;
    }
  }
  
  private static void refreshCache() throws Exception{
    DirContext ctx = null;
    try{
      // Clears what is left over from a build that failed partway through.
      tempLdapMap.clear();

      // Both group name lists are comma-separated properties, and each must be set, since split is
      // called on it directly.
      String[] ldapCacheGroupsGroupNames = PropertyLoader.getInstance().getProperty("ldapcache_Groups_group_names").split(",");        
      String[] ldapCacheMailerGroupNames = PropertyLoader.getInstance().getProperty("ldapcache_Mailer_group_names").split(",");
      
      LdapUtil ldapUtil = new LdapUtil(); 
      String userId = null;
      String ldapGroupName = null;
      List<String> userIds = null;
      String userIdsStr = null;
      LdapData ldapData = null;
      
      // One context serves every search in this build and is closed in the finally block.
      ctx = ldapUtil.getDirContext();
      
      for(String ldapCacheGroupsGroupName : ldapCacheGroupsGroupNames){
        userIds = ldapUtil.getSearchBasedUserIds(ldapCacheGroupsGroupName, "OU=Groups,O=directory.example",SearchControls.ONELEVEL_SCOPE,true,ctx);
        
        // each entry is "userId,groupName"
        for(Iterator<String> iterator = userIds.iterator(); iterator.hasNext();){
          userIdsStr = iterator.next();
          userId = userIdsStr.split(",")[0];
          ldapGroupName = userIdsStr.split(",")[1];
          
          ldapData = tempLdapMap.get(userId);
          
          // A user is fetched from the directory only the first time they are seen; later groups
          // reuse the same LdapData and just add their name. A user whose lookup gives null is not
          // stored, so they are looked up again each time they appear.
          if(ldapData == null){
            ldapData = getLdapServerData(userId, ctx);
            
            if(ldapData != null){
              tempLdapMap.put(userId,ldapData);
            }
          }
          
          if(ldapData != null){
            ldapData.getLdapGroups().add(ldapGroupName);
          }
        }
      }        
      
      List<String> ldapEnvs = null;
      String ldapCacheMailerGroupLifeCycles = PropertyLoader.getInstance().getProperty("ldapcache_Mailer_group_lifeCycles");
      
      // Life cycles come from the property when it is non-empty, otherwise from LdapUtil.strEnv
      // mapped through EnvBiListMapCache; for example, dev gives [POC, DEV]. With neither, the
      // mailer groups are skipped.
      if(ldapCacheMailerGroupLifeCycles != null && !"".equals(ldapCacheMailerGroupLifeCycles)){
        ldapEnvs = Arrays.asList(ldapCacheMailerGroupLifeCycles.split(","));
      }else if(LdapUtil.strEnv != null && !"".equals(LdapUtil.strEnv)){
        ldapEnvs = EnvBiListMapCache.getInstance().getLdapEnvs(LdapUtil.strEnv.toUpperCase());
      }
      
      if(ldapCacheMailerGroupNames.length > 0 && ldapEnvs != null && ldapEnvs.size() > 0){
        List<String> ldapCacheMailerGroupNamesList = getMailerGroupNames(ldapCacheMailerGroupNames, ldapEnvs);

        for(String ldapCacheMailerGroupName : ldapCacheMailerGroupNamesList){
          // Members are handled as in the groups pass, so one user's group list collects names
          // from both passes.
          userIds = ldapUtil.getSearchBasedUserIds(ldapCacheMailerGroupName, "OU=Mailer,OU=Groups,O=directory.example",SearchControls.ONELEVEL_SCOPE,true,ctx);
          
          for(Iterator<String> iterator = userIds.iterator(); iterator.hasNext();){
            userIdsStr = iterator.next();
            userId = userIdsStr.split(",")[0];
            ldapGroupName = userIdsStr.split(",")[1];
            
            ldapData = tempLdapMap.get(userId);
            
            if(ldapData == null){
              ldapData = getLdapServerData(userId, ctx);
              
              if(ldapData != null){
                tempLdapMap.put(userId,ldapData);
              }
            }
            
            if(ldapData != null){
              ldapData.getLdapGroups().add(ldapGroupName);
            }
          }
        }
      }
    } finally {
      if(ctx != null){
        try {
          ctx.close();
        } catch (NamingException e) {
          e.printStackTrace();
        }
      }
    }
  }
  
  // Expands each group name template once per life cycle by substituting the <LifeCycle> placeholder
  private static List<String> getMailerGroupNames(String[] ldapCacheMailerGroupNames, List<String> strEnvs){
    List<String> mailerGroupNames = new ArrayList<String>();
    
    // For example, template "team-<LifeCycle>" with [POC, DEV] gives team-POC, then team-DEV; the
    // names are ordered by template first, then by life cycle.
    for(String ldapCacheMailerGroupName : ldapCacheMailerGroupNames){
      for(String strEnv : strEnvs){
        mailerGroupNames.add(ldapCacheMailerGroupName.replace("<LifeCycle>", strEnv));
      }
    }
    
    return mailerGroupNames;
  }

  /**
   * Merges the attributes of every search result into one LdapData, taking the first value of each
   * known attribute ID, with a later result overwriting an earlier one. IDs are matched
   * case-sensitively. On an exception it prints it and returns what was read so far.
   */
  private static LdapData getLdapData(NamingEnumeration<SearchResult> enumeration){
    LdapData ldapData = null;
    try {
      SearchResult searchResult = null;
      Attributes attribs = null;
      NamingEnumeration<String> ids = null;
      Attribute attribute = null;
      
      while (enumeration.hasMore()){
        searchResult = enumeration.next();
        attribs = searchResult.getAttributes();
        ids = attribs.getIDs();

        while (ids.hasMore()){
          attribute = attribs.get(ids.next());
          
          // Created only once some attribute is seen, so a search with no results or no attributes
          // gives null.
          if(ldapData == null){
            ldapData = new LdapData();
          }
          
          if(attribute.getID().equals("mcomultiorg")){
            ldapData.setMcOmultiorg((String) attribute.get(0));
          }
          
          if(attribute.getID().equals("mcocompanytype")){
            ldapData.setMcCompanyType((String) attribute.get(0));
          }
          
          if(attribute.getID().equals("mcocompany")){
            ldapData.setMcCompany((String) attribute.get(0));
          }
          
          if(attribute.getID().equals("ciscoITUserSubType")){
            ldapData.setCiscoItUserSubtype((String) attribute.get(0));
          }
          if(attribute.getID().equals("accessLevel")){
            ldapData.setAccessLevel((String) attribute.get(0));
          }
          if(attribute.getID().equals("title")){
            ldapData.setTitle((String) attribute.get(0));
          }
          if(attribute.getID().equals("cn")){
            ldapData.setName((String) attribute.get(0));
          }
          if(attribute.getID().equals("uid")){
            ldapData.setUserId((String) attribute.get(0));
          }

          if(attribute.getID().equals("employeeNumber")){
            ldapData.setEmployeeNumber((String) attribute.get(0));
          }
          
          if(attribute.getID().equals("employeeType")){
            ldapData.setEmployeeType((String) attribute.get(0));
          }
          
          if(attribute.getID().equals("contractNumber")){
            ldapData.setContractNumber((String) attribute.get(0));
          }
          
          if(attribute.getID().equals("departmentNumber")){
            ldapData.setDepartmentNumber((String) attribute.get(0));
          }
          
          // manager is a DN; keep only the uid value
          if(attribute.getID().equals("manager")){
            // For example, "uid=jsmith,ou=people" gives "jsmith": the value runs from "uid=" to the
            // next comma, or to the end.
            String manager = (String) attribute.get(0);
            int managerEnd = manager.indexOf(",", manager.indexOf("uid="));
            ldapData.setManager(manager.substring(manager.indexOf("uid=") + 4, managerEnd != -1 ? managerEnd : manager.length()));
          }

          if(attribute.getID().equals("mail")){
            ldapData.setEmail((String) attribute.get(0));
          }

          if(attribute.getID().equals("telephoneNumber")){
            ldapData.setTelephoneNumber((String) attribute.get(0));
          }
          
          if(attribute.getID().equals("street")){
            ldapData.setStreet((String) attribute.get(0));
          }
          
          if(attribute.getID().equals("l")){
            ldapData.setLocation((String) attribute.get(0));
          }
          
          if(attribute.getID().equals("st")){
            ldapData.setState((String) attribute.get(0));
          }
          
          if(attribute.getID().equals("postalCode")){
            ldapData.setPostalCode((String) attribute.get(0));
          }
          
          if(attribute.getID().equals("co")){
            ldapData.setCountry((String) attribute.get(0));
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    
    return ldapData;
  }
  
  /**
   * The first call blocks while a full build runs. As long as no build has published a map, each
   * call starts another build, but the timer is still created only once.
   */
  public static LdapCache getInstance(){
    if(ldapMap == null){
      forceRefreshCache();
    }
    
    return ldapCache;
  }
  
  public LdapData getLdapData(String userId){
    // switchCache takes the class lock held by forceRefreshCache, so a call that sees the flag
    // during a refresh waits for that refresh to end before reading ldapMap.
    if(switchingFlag){
      switchCache();
    }
    
    // Null before the first published build, and for a user who is in none of the configured
    // groups.
    return ((ldapMap != null) ? ldapMap.get(userId) : null);
  }
  
  public LdapData getCiscoLdapData(String userId){
    
    // The first read is unlocked; the synchronized populate call checks again, so concurrent
    // misses for one user query the directory once. Users who are not found are never stored, so
    // every call for them queries again.
    if(ciscoLdapMap.get(userId) == null){
      populateCiscoLdapMap(userId);
    }
    
    return ciscoLdapMap.get(userId);
  }
  
  private synchronized void populateCiscoLdapMap(String userId) {
    if(ciscoLdapMap.get(userId) == null){
      try {
        LdapData ldapData = getLdapServerData(userId);
        if(ldapData != null){
          ciscoLdapMap.put(userId, ldapData);
        }
      } catch (Exception e) {
        System.out.println( "EXCEPTION OCCURED : Exception occured while refreshing the cisco cache " + e.getMessage() + "********************************************");
        e.printStackTrace();
      }
    }    
  }

  /**
   * Looks up one user through the one-argument getUserDetails. Returns null when no enumeration
   * comes back or the results hold no attributes.
   */
  public static LdapData getLdapServerData(String userId) throws Exception {
    
    LdapData ldapData = null;
    
    NamingEnumeration<SearchResult> enumeration = new LdapUtil().getUserDetails(userId);
    
    if(enumeration != null){
      ldapData = getLdapData(enumeration);
    }
    
    return ldapData;
  }
  
  /**
   * Same as the method above but searches through the given context, so refreshCache can run every
   * lookup on its one open context.
   */
  public static LdapData getLdapServerData(String userId, DirContext ctx) throws Exception {
    
    LdapData ldapData = null;
    
    NamingEnumeration<SearchResult> enumeration = new LdapUtil().getUserDetails(userId, ctx);
    
    if(enumeration != null){
      ldapData = getLdapData(enumeration);
    }
    
    return ldapData;
  }
  
  /**
   * Builds the cache, then fetches one user straight from the directory, bypassing both maps, and
   * prints a few of the fields.
   */
  public static void main(String[] args) throws Exception {
    getInstance();
    
    LdapData ldapData = getLdapServerData("jdoe");
    
    if(null!=ldapData){
      System.out.println("getName()-"+ldapData.getName());
      System.out.println("Access Level-"+ldapData.getAccessLevel());
      System.out.println("getCiscoItUserSubtype()-"+ldapData.getCiscoItUserSubtype());
      System.out.println("getMcCompany()-"+ldapData.getMcCompany());
      System.out.println("getMcCompanyType()-"+ldapData.getMcCompanyType());
      System.out.println("getMcOmultiorg()-"+ldapData.getMcOmultiorg());
    }
    else{
      System.out.println("No data is available..");
    }
  }
}
