/*
 * Model for one feedback item, filled from server JSON by Jackson and sent back as a smaller JSON
 * body. Jackson writes the plain fields directly, and the annotated setters parse date strings and
 * reduce nested objects (comment type, location, image) to single values. toJSON builds the
 * outgoing body by hand with org.json and sends only type, message and location. COMPARE_BY_DATE
 * sorts lists by the date of the last message, newest first.
 */
package com.dratatro.jedonnemonavis.model.object;

import android.graphics.Bitmap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keys in the server JSON that have no mapping here are skipped instead of failing the whole
 * parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Feedback {
  private static final String TAG = Feedback.class.getSimpleName();

  @JsonProperty("id")
  public int id;
  public String imageURL;
  public double latitude;
  public double longitude;
  public int commentType;
  public String message;
  public Date createdDate;
  @JsonProperty("product")
  public Product product;
  @JsonProperty("user")
  public User user;
  @JsonProperty("messages")
  public ArrayList<FeedbackMessage> messages;
  @JsonProperty("messages_unreads")
  public int messagesUnreads;
  public Date messagesLastdate;
  @JsonIgnore
  public Bitmap imageToSend;
  @JsonIgnore
  public File soundFileToSend;

  public final static int COMMENT_TYPE_GOOD = 1;
  public final static int COMMENT_TYPE_BAD = 2;
  public final static int COMMENT_TYPE_IDEA = 3;

  public String toJSON() {
    JSONObject rootObj = new JSONObject();
    try {
      // The type goes out as a string, so COMMENT_TYPE_BAD is sent as "2".
      rootObj.put("comment-type", Integer.toString(commentType));
      rootObj.put("message", message != null ? message : "");
      JSONObject locationObj = null;
      // A location is built only when both coordinates are nonzero. Latitude 0.0 with longitude
      // 2.35 therefore sends a null "location".
      if (latitude != 0 && longitude != 0) {
        locationObj = new JSONObject();
        locationObj.put("latitude", latitude);
        locationObj.put("longitude", longitude);
      }
      rootObj.put("location", locationObj);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    String jsonText = rootObj.toString();
    return jsonText;
  }

  @JsonProperty("creation-date")
  public void setMapCreationDate(String value) throws ParseException {
    // Needs the "yyyy-MM-dd HH:mm:ss" form. Any other text throws ParseException out of
    // deserialization.
    this.createdDate =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(value);
  }

  @JsonProperty("comment-type")
  public void setMapCommentType(Map<String, Object> value) {
    // Only the nested "id" is kept. The cast needs Jackson to have read it as an Integer.
    this.commentType = (Integer) value.get("id");
  }

  @JsonProperty("messages_lastdate")
  public void setMessagesLastdate(String value) throws ParseException {
    this.messagesLastdate =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(value);
  }
  
  @JsonProperty("location")
  public void setMapLocation(Map<String, Object> value) {
    // Both nested values must be read by Jackson as Double for the casts to succeed.
    this.latitude = (Double) value.get("latitude");
    this.longitude = (Double) value.get("longitude");
  }

  @JsonProperty("image")
  public void setMapImage(Map<String, Object> value) {
    this.imageURL = (String) value.get("href");
  }

  // Compare by date
  public static Comparator<Feedback> COMPARE_BY_DATE = new Comparator<Feedback>() {
    @Override
    public int compare(Feedback lhs, Feedback rhs) {
      // Null entries sort after real ones. Two non-null items both need a messagesLastdate, and
      // the later date ranks first.
      if (lhs != null && rhs == null) {
        return -1;
      } else if (lhs == null && rhs != null) {
        return 1;
      } else if (lhs == null && rhs == null) {
        return 0;
      }
      // Date: most recent first
      return rhs.messagesLastdate.compareTo(lhs.messagesLastdate);
    }
  };
}
