/*
 * Builds the JSON body of a container create or update under the supervisor's capitalised member
 * names. Any member left null is dropped from the output, so one class serves both full creates
 * and partial updates.
 */
package com.ge.dspmicro.agent.appmgmt.api.resin;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Body of the supervisor's container create and update requests; unset members are left out.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class DockerCreateContainerRequest {
	@JsonProperty("Image")
	private String image;
	@JsonProperty("Name")
	private String name;
	@JsonProperty("Env")
	private List<String> env;
	@JsonProperty("HostConfig")
	private HostConfigs hostConfig;

	public void setImage(String image) {
		this.image = image;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setEnv(List<String> env) {
		this.env = env;
	}

	public void setHostConfig(HostConfigs hostConfig) {
		this.hostConfig = hostConfig;
	}

	/**
	 * An inner, non-static class, so an instance needs an enclosing request, as in request.new
	 * HostConfigs(). Unset network mode or restart policy is omitted.
	 */
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	public class HostConfigs {
		@JsonProperty("NetworkMode")
		private String networkMode;
		/**
		 * A free map so the supervisor's own keys pass through. The test reads it back as
		 * {name=unless-stopped, MaximumRetryCount=0}.
		 */
		@JsonProperty("RestartPolicy")
		private Map<String, Object> restartPolicy;

		public void setNetworkMode(String networkMode) {
			this.networkMode = networkMode;
		}

		public void setRestartPolicy(Map<String, Object> restartPolicy) {
			this.restartPolicy = restartPolicy;
		}
	}
}
