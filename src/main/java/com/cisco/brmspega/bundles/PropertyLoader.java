package com.cisco.brmspega.bundles;

import java.util.Properties;

public class PropertyLoader {

  private static Properties prop = new Properties();
  private static PropertyLoader propertyLoader = new PropertyLoader();;
  
  static {
    try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            // The file is read once, at class load, through the context class loader. If it cannot
            // be read, the error is caught, the properties stay empty and getProperty returns null
            // for every key.
            prop.load(loader.getResourceAsStream("com/cisco/brmspega/bundles/brmspega.properties"));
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
