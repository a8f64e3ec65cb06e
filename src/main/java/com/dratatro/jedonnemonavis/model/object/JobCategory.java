/*
 * Holds a job category's id and name as Jackson reads them from JSON, skipping any other keys.
 */
package com.dratatro.jedonnemonavis.model.object;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JobCategory {
	@JsonProperty("id")
	public int id;
	@JsonProperty("name")
	public String name;
}
