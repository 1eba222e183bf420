package com.cisco.brmspega.util.ldap;

import com.cisco.brmspega.bundles.PropertyLoader;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Directory access for LdapCache, with the server and bases read from brmspega.properties.
 */
public class LdapUtil {

  /**
   * The life cycle, from the system property cisco.life.
   */
  public static String strEnv = System.getProperty("cisco.life");

  public DirContext getDirContext() throws NamingException {
    Hashtable<String, String> env = new Hashtable<String, String>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, PropertyLoader.getInstance().getProperty("ldap_url"));
    env.put(Context.SECURITY_PRINCIPAL, PropertyLoader.getInstance().getProperty("ldap_principal"));
    env.put(Context.SECURITY_CREDENTIALS, PropertyLoader.getInstance().getProperty("ldap_password"));
    return new InitialDirContext(env);
  }

  /**
   * One entry per member of the group cn=groupName under searchBase: the member's uid, followed
   * by "," and the group name when withGroupName. A group that isn't there gives an empty list.
   */
  public List<String> getSearchBasedUserIds(String groupName, String searchBase, int searchScope, boolean withGroupName, DirContext ctx) throws NamingException {
    List<String> userIds = new ArrayList<String>();
    SearchControls searchControls = new SearchControls();
    searchControls.setSearchScope(searchScope);
    searchControls.setReturningAttributes(new String[]{"member"});

    NamingEnumeration<SearchResult> groups = ctx.search(searchBase, "(cn={0})", new Object[]{groupName}, searchControls);
    try {
      while(groups.hasMore()){
        Attribute members = groups.next().getAttributes().get("member");
        for(int i = 0; members != null && i < members.size(); i++){
          for(Rdn rdn : new LdapName((String) members.get(i)).getRdns()){
            if("uid".equalsIgnoreCase(rdn.getType())){
              userIds.add(withGroupName ? rdn.getValue() + "," + groupName : (String) rdn.getValue());
            }
          }
        }
      }
    } finally {
      groups.close();
    }
    return userIds;
  }

  public NamingEnumeration<SearchResult> getUserDetails(String userId) throws NamingException {
    DirContext ctx = getDirContext();
    try {
      return getUserDetails(userId, ctx);
    } finally {
      // The results already asked for stay readable after the context is closed.
      ctx.close();
    }
  }

  /**
   * Searches the subtree of ldap_user_base for (uid=userId), returning all attributes.
   */
  public NamingEnumeration<SearchResult> getUserDetails(String userId, DirContext ctx) throws NamingException {
    SearchControls searchControls = new SearchControls();
    searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    return ctx.search(PropertyLoader.getInstance().getProperty("ldap_user_base"), "(uid={0})", new Object[]{userId}, searchControls);
  }
}
