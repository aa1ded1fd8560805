package com.ge.dspmicro.agent.appmgmt.api.resin;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An image of the manifest.json inside a saved image archive.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DockerRepository {
	/**
	 * Each entry has the form "repository:tag". Only the first entry of the first image is used.
	 */
	@JsonProperty("RepoTags")
	private List<String> repoTags;

	public List<String> getRepoTags() {
		return repoTags;
	}
}
