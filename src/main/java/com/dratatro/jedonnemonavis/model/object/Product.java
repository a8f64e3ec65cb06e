/*
 * Product model read from JSON by Jackson, or built directly with the full constructor. Its
 * setters keep only the brand's name and the image link from nested objects. getAsJSON writes the
 * object back out with a fresh ObjectMapper.
 */
package com.dratatro.jedonnemonavis.model.object;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Product {
	@JsonProperty("id")
	public String id;
	@JsonProperty("name")
	public String name;
	@JsonProperty("description")
	public String description;
	public String brand;
	public String imageURL;

	/**
	 * Jackson needs a no-argument constructor to create the object before filling its fields.
	 */
	public Product() {
		/* required by Jackson */
	}

	public Product(String id, String brand, String name,
			String description, String imageURL) {
		this.id = id;
		this.brand = brand;
		this.name = name;
		this.description = description;
		this.imageURL = imageURL;
	}
	
	@JsonIgnore
	public String getAsJSON() throws JsonGenerationException, JsonMappingException, IOException {
		ObjectMapper ow = new ObjectMapper();
		String json = ow.writeValueAsString(this);
		return json;
	}
	
	@JsonProperty("brand")
	public void setMapBrand(Map<String, Object> brand) {
		// Brand arrives as a nested object, and only its "name" is stored.
		this.brand = (String) brand.get("name");
	}
	
	@JsonProperty("image")
	public void setMapImage(Map<String, Object> image) {
		this.imageURL = (String) image.get("href");
	}
}
