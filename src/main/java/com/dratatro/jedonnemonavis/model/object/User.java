/*
 * User profile read from JSON by Jackson. Its setters parse the creation date, take the
 * socio-professional category id out of a nested object, and accept the salt under either "seed"
 * or "salt". Age is not stored: it is worked out from birthyear and the current calendar year, in
 * both directions.
 */
package com.dratatro.jedonnemonavis.model.object;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class User {
  @JsonProperty("id")
  public String id;
  @JsonProperty("firstname")
  public String firstname;
  @JsonProperty("lastname")
  public String lastname;
  @JsonProperty("email")
  public String email;
  public int socioprofcat;
  @JsonProperty("gender")
  public String gender;
  @JsonProperty("address1")
  public String address1;
  @JsonProperty("address2")
  public String address2;
  @JsonProperty("mobile-phone")
  public String mobilephone;
  @JsonProperty("phone")
  public String phone;
  @JsonProperty("user-level")
  public int userlevel;
  public Date createdDate;
  /**
   * The same field is also filled by setMapSalt from a "salt" key. Whichever key comes later in
   * the JSON wins.
   */
  @JsonProperty("seed")
  public String usersalt;
  @JsonProperty("birth-year")
  public int birthyear;
  @JsonProperty("zipcode")
  public int zipcode;
  @JsonProperty("city")
  public String city;


  @JsonProperty("salt")
  public void setMapSalt(String value) throws ParseException {
    this.usersalt = value;
  }

  @JsonProperty("creation-date")
  public void setMapCreationDate(String value) throws ParseException {
    this.createdDate =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(value);
  }

  @JsonProperty("socio-prof-cat")
  public void setMapSocioProfCat(Map<String, Object> value) throws ParseException {
    // Only the nested "id" is kept, and it must be read as an Integer.
    this.socioprofcat = (Integer) value.get("id");
  }

  public String getAgeAsString() {
    // A birthyear of 0 means unknown, so the age is shown as an empty string.
    if (birthyear == 0) {
      return "";
    }
    Calendar calendar = Calendar.getInstance();
    int currentyear = calendar.get(Calendar.YEAR);
    // This is the calendar-year difference only, with birthdays ignored. A birthyear 30 below the
    // current year gives "30".
    int age = currentyear - birthyear;
    return ""+age;
  }

  /**
   * @param age the age to set
   */
  public void setAge(int age) {
    Calendar calendar = Calendar.getInstance();
    int currentyear = calendar.get(Calendar.YEAR);
    // This is the inverse of getAgeAsString: an age of 30 stores the current year minus 30.
    this.birthyear = currentyear-age;
  }
}
