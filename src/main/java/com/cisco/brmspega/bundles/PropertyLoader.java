package com.cisco.brmspega.bundles;

import java.io.InputStream;
import java.util.Properties;

public class PropertyLoader {

  private static Properties prop = new Properties();
  private static PropertyLoader propertyLoader = new PropertyLoader();
  
  static {
    try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // The file is read once, at class load, through the context class loader, and then
            // closed. If it cannot be read, the error is caught, the properties stay empty and
            // getProperty returns null for every key.
            try (InputStream in = loader.getResourceAsStream("com/cisco/brmspega/bundles/brmspega.properties")) {
              prop.load(in);
            }
    } catch (Exception e) {
      System.err.println("Property file 'brmspega.properties' missing ......");
    }
  }
  
  private PropertyLoader(){}

  public static PropertyLoader getInstance(){
    return propertyLoader;
  }
  
  public String getProperty(String key){
    return prop.getProperty(key);
  }
}
