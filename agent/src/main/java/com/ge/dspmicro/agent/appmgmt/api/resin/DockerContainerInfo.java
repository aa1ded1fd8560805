/*
 * Maps one container of the supervisor's JSON list onto its id, image, status and names, skipping
 * unknown members. Status is the only settable member, so it can be replaced before the object is
 * written out again.
 */
package com.ge.dspmicro.agent.appmgmt.api.resin;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A container as the supervisor lists it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DockerContainerInfo {
	@JsonProperty("Id")
	private String id;
	@JsonProperty("Image")
	private String image;
	@JsonProperty("Status")
	private String status;
	/**
	 * Names keep the supervisor's leading slash, as in "/web".
	 */
	@JsonProperty("Names")
	private List<String> names;

	public String getId() {
		return id;
	}

	public String getImage() {
		return image;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public List<String> getNames() {
		return names;
	}
}
