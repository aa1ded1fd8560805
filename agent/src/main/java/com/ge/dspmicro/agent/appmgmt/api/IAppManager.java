package com.ge.dspmicro.agent.appmgmt.api;

import java.io.File;
import java.net.URL;

/**
 * Manages the applications of the machine that run as containers.
 */
public interface IAppManager {

	/**
	 * Sends the list of containers to the url.
	 * 
	 * @return the list as JSON, or null when it could not be read or sent
	 */
	public String getContainerInfo(URL url);

	/**
	 * Loads the image archive and runs a container of it, replacing a container of the same
	 * repository.
	 * 
	 * @return the id of the new container, or an empty String while the machine's own container is
	 *         being replaced
	 */
	public String installAndStart(String containerName, File imageArchive) throws AppManagerException;

	/**
	 * Each operation throws AppManagerException when the request cannot be sent or the supervisor
	 * does not answer with success.
	 */
	public void startContainer(String containerId) throws AppManagerException;

	public void stopContainer(String containerId) throws AppManagerException;

	/**
	 * The shown implementation stops the container first and refuses the machine's own container.
	 */
	public void deleteContainer(String containerId) throws AppManagerException;

	/**
	 * repoTag names an image as "repository:tag".
	 */
	public void deleteImage(String repoTag) throws AppManagerException;
}
