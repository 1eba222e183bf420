/*
 * Keeps a many-to-many relation as two maps of lists, one for each direction. Each put records the
 * pair in both maps, so either side can be looked up; a repeated pair is stored twice.
 */
package com.cisco.brmspega.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BiListMap {

  public Map<String, List<String>> map = new HashMap<String, List<String>>();
  public Map<String, List<String>> reverseMap = new HashMap<String, List<String>>();

  /**
   * A key not seen before gets a new list first. The getters return the stored lists, and a key
   * never put gives null.
   */
  public void put(String mapKey, String reverseMapKey){

    List<String> mapValue = map.get(mapKey);
    
    if(mapValue == null){
      mapValue = new ArrayList<String>(); 
      map.put(mapKey, mapValue);
    }
    
    mapValue.add(reverseMapKey);
    
    List<String> reverseMapValue = reverseMap.get(reverseMapKey);
    
    if(reverseMapValue == null){
      reverseMapValue = new ArrayList<String>(); 
      reverseMap.put(reverseMapKey, reverseMapValue);
    }
    
    reverseMapValue.add(mapKey);    
  }
  
  public List<String> getMapValue(String mapKey){
    return map.get(mapKey);
  }
  
  public List<String> getReverseMapValue(String reverMapKey){
    return reverseMap.get(reverMapKey);
  }
}
