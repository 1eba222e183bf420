/*
 * Starts one in-memory LDAP server for the whole class, listening on the port named in ldap_url
 * and accepting the ldap_principal and ldap_password bind, so LdapUtil.getDirContext reaches it
 * unchanged. The server is loaded from an LDIF file, and the tests then read through the LdapCache
 * singleton. They check the values and groups of cached people, on-demand lookups of people in no
 * group, a refresh that picks up a new member, readers running during refreshes and the
 * environment mapping. The tests share both the server and the singleton, so a member added by one
 * test stays in the directory for the tests that follow.
 */
package com.cisco.brmspega.util.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cisco.brmspega.bundles.PropertyLoader;
import com.cisco.brmspega.util.EnvBiListMapCache;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LdapCacheTest {

  private static InMemoryDirectoryServer server;

  @BeforeAll
  static void startDirectory() throws Exception {
    // Set before anything else, because LdapUtil.strEnv copies cisco.life only once, when that
    // class is first loaded.
    System.setProperty("cisco.life", "dev");
    PropertyLoader properties = PropertyLoader.getInstance();
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=directory.example");
    config.addAdditionalBindCredentials(properties.getProperty("ldap_principal"), properties.getProperty("ldap_password"));
    // Only the port of the configured URL is used, so the URL's host must resolve to this machine
    // for the code under test to connect.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", URI.create(properties.getProperty("ldap_url")).getPort()));
    // A null schema turns off schema checking, so the LDIF entries can carry attributes that no
    // standard schema defines.
    config.setSchema(null);
    server = new InMemoryDirectoryServer(config);
    // The true argument clears any existing entries before the import.
    server.importFromLDIF(true, "stubs/ldap/directory.ldif");
    server.startListening();
  }

  @AfterAll
  static void stopDirectory() {
    // Passing true also closes any connections still open to the server.
    server.shutDown(true);
  }

  @Test
  void cachedPersonHasDirectoryValuesAndPlainAndMailerGroups() {
    LdapData jdoe = LdapCache.getInstance().getLdapData("jdoe");

    assertEquals(Arrays.asList("brms-users", "brms-DEV-mailer"), jdoe.getLdapGroups());
    // The expected values follow the order of the getters joined below, so reordering one side
    // means reordering the other.
    assertEquals("John Doe|jdoe|msmith|jdoe@directory.example|4|Regular|Example Corp|Internal|N|100234|Employee|C-7781|042"
        + "|Software Engineer|+1 408 555 0100|1 Example Way|San Jose|CA|95134|United States",
        String.join("|", jdoe.getName(), jdoe.getUserId(), jdoe.getManager(), jdoe.getEmail(), jdoe.getAccessLevel(),
            jdoe.getCiscoItUserSubtype(), jdoe.getMcCompany(), jdoe.getMcCompanyType(), jdoe.getMcOmultiorg(),
            jdoe.getEmployeeNumber(), jdoe.getEmployeeType(), jdoe.getContractNumber(), jdoe.getDepartmentNumber(),
            jdoe.getTitle(), jdoe.getTelephoneNumber(), jdoe.getStreet(), jdoe.getLocation(), jdoe.getState(),
            jdoe.getPostalCode(), jdoe.getCountry()));
    // msmith's mailer group is for STAGE, which the dev life cycle does not pick.
    assertEquals(Arrays.asList("brms-admins"), LdapCache.getInstance().getLdapData("msmith").getLdapGroups());
    // aking is in the directory but in no group, so the cache lookup alone yields null.
    assertNull(LdapCache.getInstance().getLdapData("aking"));
  }

  @Test
  void personInNoGroupIsFoundOnDemand() throws Exception {
    // Both lookups still find aking even though the cache does not hold him; a uid with no entry
    // at all gives null from each.
    assertEquals("Alan King|msmith", LdapCache.getInstance().getCiscoLdapData("aking").getName() + "|"
        + LdapCache.getLdapServerData("aking").getManager());
    assertNull(LdapCache.getInstance().getCiscoLdapData("nobody"));
    assertNull(LdapCache.getLdapServerData("nobody"));
  }

  @Test
  void timerRunPicksUpANewGroupMember() throws Exception {
    LdapCache ldapCache = LdapCache.getInstance();
    // LdapUtil.getSearchBasedUserIds takes the uid RDN out of each member DN, so this value is
    // read as bnew.
    server.modify("cn=brms-admins,ou=Groups,o=directory.example",
        new Modification(ModificationType.ADD, "member", "uid=bnew,ou=People,o=directory.example"));

    // Calls the refresh directly instead of waiting for the timer to fire.
    ldapCache.run();

    assertEquals(Arrays.asList("brms-admins"), ldapCache.getLdapData("bnew").getLdapGroups());
  }

  @Test
  void readersKeepFindingCachedPeopleWhileTheTimerRefreshes() throws Exception {
    LdapCache ldapCache = LdapCache.getInstance();
    AtomicInteger misses = new AtomicInteger();
    AtomicBoolean refreshing = new AtomicBoolean(true);
    // Spins until the flag is cleared, counting each moment jdoe is missing from the cache.
    Thread reader = new Thread(() -> {
      while (refreshing.get()) {
        if (ldapCache.getLdapData("jdoe") == null) {
          misses.incrementAndGet();
        }
      }
    });
    reader.start();
    // Fifty refreshes give the reader many chances to catch a half-built cache.
    for (int i = 0; i < 50; i++) {
      ldapCache.run();
    }
    refreshing.set(false);
    reader.join();

    assertEquals(0, misses.get());
  }

  @Test
  void envMapGivesLdapAndAdminEnvs() {
    EnvBiListMapCache envs = EnvBiListMapCache.getInstance();

    // The dev environments are joined with the separator and wrapped in the prefix and suffix;
    // null prefix and suffix leave the stage list unwrapped, and qa has no mapping, so it gives
    // null.
    assertEquals("(POC,DEV)", envs.getLdapEnvs("dev", ",", "(", ")"));
    assertEquals("STAGE|LT", envs.getBRMSAdminEnvs("stage", "|", null, null));
    assertNull(envs.getLdapEnvs("qa", ",", "(", ")"));
  }
}
