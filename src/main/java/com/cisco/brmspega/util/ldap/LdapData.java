/*
 * Plain value holder for one user. Each string field starts null, is filled only through its
 * setter and is returned by its getter exactly as stored, with no copying, trimming or defaulting.
 * The group list works differently: it is created empty with the object and has no setter, and its
 * getter returns that same list every time. Whoever fills the object therefore adds group names
 * straight into that list, and anyone holding the list sees later additions.
 */
package com.cisco.brmspega.util.ldap;

import java.util.ArrayList;
import java.util.List;

/**
 * One user's directory values, with the names of the cached groups the user belongs to.
 */
public class LdapData {

  /**
   * Every string field stays null until its setter runs, so a value that is never set reads back
   * as null, not as an empty string.
   */
  private String mcOmultiorg = null;
  private String mcCompanyType = null;
  private String mcCompany = null;
  private String ciscoItUserSubtype = null;
  private String accessLevel = null;
  private String title = null;
  private String name = null;
  private String userId = null;
  private String employeeNumber = null;
  private String employeeType = null;
  private String contractNumber = null;
  private String departmentNumber = null;
  private String manager = null;
  private String email = null;
  private String telephoneNumber = null;
  private String street = null;
  private String location = null;
  private String state = null;
  private String postalCode = null;
  private String country = null;
  /**
   * Created once per object and never replaced, since no setter exists for it; adding to the list
   * returned by getLdapGroups is the only way to record a group.
   */
  private List<String> ldapGroups = new ArrayList<String>();

  public String getMcOmultiorg(){
    return mcOmultiorg;
  }

  /**
   * Setters store the argument as given, null included, so passing null clears a value set
   * earlier.
   */
  public void setMcOmultiorg(String mcOmultiorg){
    this.mcOmultiorg = mcOmultiorg;
  }

  public String getMcCompanyType(){
    return mcCompanyType;
  }

  public void setMcCompanyType(String mcCompanyType){
    this.mcCompanyType = mcCompanyType;
  }

  public String getMcCompany(){
    return mcCompany;
  }

  public void setMcCompany(String mcCompany){
    this.mcCompany = mcCompany;
  }

  public String getCiscoItUserSubtype(){
    return ciscoItUserSubtype;
  }

  public void setCiscoItUserSubtype(String ciscoItUserSubtype){
    this.ciscoItUserSubtype = ciscoItUserSubtype;
  }

  public String getAccessLevel(){
    return accessLevel;
  }

  public void setAccessLevel(String accessLevel){
    this.accessLevel = accessLevel;
  }

  public String getTitle(){
    return title;
  }

  public void setTitle(String title){
    this.title = title;
  }

  public String getName(){
    return name;
  }

  public void setName(String name){
    this.name = name;
  }

  public String getUserId(){
    return userId;
  }

  public void setUserId(String userId){
    this.userId = userId;
  }

  public String getEmployeeNumber(){
    return employeeNumber;
  }

  public void setEmployeeNumber(String employeeNumber){
    this.employeeNumber = employeeNumber;
  }

  public String getEmployeeType(){
    return employeeType;
  }

  public void setEmployeeType(String employeeType){
    this.employeeType = employeeType;
  }

  public String getContractNumber(){
    return contractNumber;
  }

  public void setContractNumber(String contractNumber){
    this.contractNumber = contractNumber;
  }

  public String getDepartmentNumber(){
    return departmentNumber;
  }

  public void setDepartmentNumber(String departmentNumber){
    this.departmentNumber = departmentNumber;
  }

  public String getManager(){
    return manager;
  }

  public void setManager(String manager){
    this.manager = manager;
  }

  public String getEmail(){
    return email;
  }

  public void setEmail(String email){
    this.email = email;
  }

  public String getTelephoneNumber(){
    return telephoneNumber;
  }

  public void setTelephoneNumber(String telephoneNumber){
    this.telephoneNumber = telephoneNumber;
  }

  public String getStreet(){
    return street;
  }

  public void setStreet(String street){
    this.street = street;
  }

  public String getLocation(){
    return location;
  }

  public void setLocation(String location){
    this.location = location;
  }

  public String getState(){
    return state;
  }

  public void setState(String state){
    this.state = state;
  }

  public String getPostalCode(){
    return postalCode;
  }

  public void setPostalCode(String postalCode){
    this.postalCode = postalCode;
  }

  public String getCountry(){
    return country;
  }

  public void setCountry(String country){
    this.country = country;
  }

  /**
   * Hands back the backing list itself, not a copy. An ArrayList keeps names in the order they
   * were added and keeps a name twice if it is added twice, so callers that care about order or
   * duplicates depend on how the list was filled.
   */
  public List<String> getLdapGroups(){
    return ldapGroups;
  }
}
