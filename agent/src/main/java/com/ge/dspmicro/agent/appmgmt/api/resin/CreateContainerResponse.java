/*
 * Reads the new container's id from the supervisor's create reply and ignores every other JSON
 * member.
 */
package com.ge.dspmicro.agent.appmgmt.api.resin;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateContainerResponse {
	@JsonProperty("Id")
	private String id;

	public String getId() {
		return id;
	}
}
