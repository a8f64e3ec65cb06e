/*
 * Model for one message in a feedback thread, read from JSON by Jackson; its setters parse the
 * creation date and reduce the nested replyer and voice-track objects to single values.
 */
package com.dratatro.jedonnemonavis.model.object;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FeedbackMessage {
  @JsonProperty("id")
  public int id;
  @JsonProperty("message")
  public String message;
  public Date createdDate;
  public boolean isResponse = false;
  public String imageURL;
  public String voiceTrackURL;
  @JsonProperty("transcript-validated")
  public boolean transcriptValidated;
  public String replyerUsername;

  @JsonProperty("creation-date")
  public void setMapCreationDate(String value) throws ParseException {
    this.createdDate =
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(value);
  }

  @JsonProperty("replyer")
  public void setMapReplyer(Map<String, Object> value) {
    // The presence of a "replyer" object is what marks the message as a response. When the object
    // has no "username" key, the name is an empty string.
    this.isResponse = true;
    if (value.containsKey("username")) {
      this.replyerUsername = (String) value.get("username");
    } else {
      this.replyerUsername = "";
    }
  }

  @JsonProperty("voice-track")
  public void setMapVoice(Map<String, Object> value) {
    // Only the link of the voice track is kept.
    this.voiceTrackURL = (String) value.get("href");
  }
}
