/*
 * Manages the device's Docker containers through the supervisor's HTTP API as an IAppManager
 * service. At activation it reads the supervisor address and API key from the environment, gets an
 * HTTP client from the bound factory and records which container runs this agent. installAndStart
 * reads the image's repo:tag from the archive's manifest.json, looks for a container of the same
 * repository, loads the image, then either creates and starts a new container or asks the
 * supervisor to replace the old one. predixMachineContainerId is shared state: it is refilled when
 * empty, and stop and delete refuse to act on that container. Every request URL comes from
 * getApiUrl, which adds the API key.
 */
package com.ge.dspmicro.agent.appmgmt.impl.resin;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.agent.AgentResources;
import com.ge.dspmicro.agent.appmgmt.api.AppManagerException;
import com.ge.dspmicro.agent.appmgmt.api.IAppManager;
import com.ge.dspmicro.agent.appmgmt.api.resin.CreateContainerResponse;
import com.ge.dspmicro.agent.appmgmt.api.resin.DockerContainerInfo;
import com.ge.dspmicro.agent.appmgmt.api.resin.DockerCreateContainerRequest;
import com.ge.dspmicro.agent.appmgmt.api.resin.DockerCreateContainerRequest.HostConfigs;
import com.ge.dspmicro.agent.appmgmt.api.resin.DockerRepository;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.vfs2.FileContent;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.VFS;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.codehaus.jackson.map.ObjectMapper;
import org.osgi.service.cm.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The component starts without any Config Admin configuration because the policy is ignore;
 * SERVICE_PID serves only as its name.
 */
@Component(
        name = ResinAppManager.SERVICE_PID,
        provide = IAppManager.class,
        configurationPolicy = ConfigurationPolicy.ignore)
public class ResinAppManager implements IAppManager {

    protected static final String SERVICE_PID = "com.ge.dspmicro.agent.appmgmt";

    private static Logger _logger = LoggerFactory.getLogger(ResinAppManager.class);
    private static AgentResources _resources = AgentResources.getInstance();
    /**
     * One static mapper both parses supervisor JSON and writes request bodies for every instance.
     */
    private static final ObjectMapper _mapper = new ObjectMapper();

    /**
     * Created in init from httpClientFactory and handed back to the factory in closeHttpClient,
     * which then sets it to null.
     */
    private IHttpClient httpClient;
    private IPredixCloudHttpClientFactory httpClientFactory;

    /**
     * Both values come from environment variables in init and are used by getApiUrl for every
     * request.
     */
    private String resinApiUrl;
    private String resinApiKey;

    /**
     * Used with a trailing hyphen, so an image name must contain "predixmachine-" to mark the
     * agent's own container.
     */
    private static final String MACHINE_REPO_NAME = "predixmachine";
    private static final String CONTAINER_NETWORK_MODE = "host";
    /**
     * Docker status text for a running container starts with "Up", as in "Up 3 minutes";
     * getContainerInfo tests it with startsWith.
     */
    private static final String PREFIX_REGEX_FOR_RUNNING_CONTAINER = "Up";
    /**
     * Docker status text for a stopped container reads like "Exited (0) 2 hours ago";
     * stopContainer tests it with contains.
     */
    private static final String PREFIX_REGEX_FOR_STOPPED_CONTAINER = "Exited";
    /**
     * Restart policy name sent by both createContainer and updateContainer.
     */
    private static final String UNLESS_STOPPED = "unless-stopped";
    // the colon before the tag: the last one, with no "/" after it, so a registry port
    // ("host:5000/repo:tag") stays in the repository name
    private static final String TAG_SEPARATOR_REGEX = ":(?=[^:/]*$)";

    /**
     * Empty means the agent's container is not known yet. savePredixMachineInfo fills it, and
     * installAndStart, stopContainer and deleteContainer run that lookup again whenever it is
     * still empty.
     */
    private String predixMachineContainerId = "";

    /**
     * The factory must already be bound before this runs, because the client is created from it.
     * savePredixMachineInfo goes last since it needs the client, URL and key. A missing variable
     * is only logged, so activation still succeeds.
     */
    @Activate
    public void init() throws ConfigurationException {
        resinApiKey = System.getenv("RESIN_SUPERVISOR_API_KEY");
        if (resinApiKey == null) {
            _logger.error(_resources.getString("ResinAppManager.missing.resin-api-key"));
        }
        resinApiUrl = System.getenv("RESIN_SUPERVISOR_ADDRESS");
        if (resinApiUrl == null) {
            _logger.error(_resources.getString("ResinAppManager.missing.resin-api-url"));
        }
        httpClient = httpClientFactory.createPredixCloudHttpClient();
        savePredixMachineInfo();
    }

    /**
     * Scans every container, stopped ones included, and keeps the id of the last one whose image
     * matches; when none matches, the field keeps its old value. A failed lookup is only logged,
     * so callers carry on with an empty id.
     */
    public void savePredixMachineInfo() {
        try {
            DockerContainerInfo[] containers = getContainers();
            for (DockerContainerInfo dockerContainerInfo : containers) {
                String image = dockerContainerInfo.getImage();
                // For example, "registry/predixmachine-arm:1.0" matches, while "predixmachine:1.0"
                // does not, because the hyphen is required.
                if (image.contains(MACHINE_REPO_NAME + "-")) {
                    predixMachineContainerId = dockerContainerInfo.getId();
                }
            }
        } catch (AppManagerException e) {
            _logger.error(_resources.getString("ResinAppManager.get-predix-machine-info.error"));
        }
    }

    @Override
    public String getContainerInfo(URL url) {
        String containers = null;
        HttpResponseWrapper publishInfoResponse;
        try {
            DockerContainerInfo[] dockerContainers = getContainers();
            for (DockerContainerInfo dockerContainerInfo : dockerContainers) {
                // "Up 5 minutes" becomes Running; anything else, such as "Exited (1) ..." or
                // "Created", becomes Stopped.
                if (dockerContainerInfo.getStatus().startsWith(PREFIX_REGEX_FOR_RUNNING_CONTAINER)) {
                    dockerContainerInfo.setStatus("Running");
                } else {
                    dockerContainerInfo.setStatus("Stopped");
                }
            }
            // Serialized after the status rewrite, so the published JSON carries only Running or
            // Stopped.
            containers = _mapper.writeValueAsString(dockerContainers);
        } catch (AppManagerException | IOException e1) {
            _logger.error(_resources.getString("ResinAppManager.get-container-info.fail"));
            return null;
        }

        try {
            // The body is the JSON text in UTF-8, but the Content-Type header added below declares
            // it as octet-stream.
            StringEntity entity = new StringEntity(containers, "UTF-8");
            HttpPut request = new HttpPut(url.toURI());
            request.addHeader("Content-Type", "application/octet-stream");
            request.setEntity(entity);
            publishInfoResponse = this.httpClient.sendRequest(request);
            // A null response from the client counts as failure and is not logged.
            if (publishInfoResponse == null) {
                return null;
            }
        } catch (InterruptedException | URISyntaxException e) {
            _logger.error(_resources.getString("ResinAppManager.cant-send-container-info", url));
            return null;
        }

        // Only 200, 201, 202 and 204 count as success; a 302 or 500, for example, makes the method
        // return null.
        if (publishInfoResponse.getStatusCode() != HttpStatus.SC_OK
                && publishInfoResponse.getStatusCode() != HttpStatus.SC_CREATED
                && publishInfoResponse.getStatusCode() != HttpStatus.SC_ACCEPTED
                && publishInfoResponse.getStatusCode() != HttpStatus.SC_NO_CONTENT) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(_resources.getString("ResinAppManager.container-info-publish-fail", url,
                        publishInfoResponse.getStatusCode(), publishInfoResponse.getReasonPhrase()));
            }
            return null;
        }
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("ResinAppManager.container-info-publish-success"));
        }
        return containers;
    }

    @Override
    public String installAndStart(String containerName, File f) throws AppManagerException {

        // The manifest is read first, so an unreadable archive throws before anything is sent to
        // the supervisor.
        String newImageRepoTagToCreate = getImageRepoTagToCreate(containerName, f);
        _logger.info(_resources.getString("ResinAppManager.loading-app", newImageRepoTagToCreate));
        DockerContainerInfo[] containersRunningInDocker = getContainers();
        String oldContainerId = null;
        List<String> names = null;
        if (containersRunningInDocker != null) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(_resources.getString("ResinAppManager.review-containers"));
            }
            // With the lookahead regex, "host:5000/repo:tag" splits into "host:5000/repo" and
            // "tag", and an untagged "repo" gives just "repo". Index 0 is therefore always
            // present.
            String[] repoAndTag = newImageRepoTagToCreate.split(TAG_SEPARATOR_REGEX);
            for (DockerContainerInfo dockerContainer : containersRunningInDocker) {
                String [] repoTagFromDocker = dockerContainer.getImage().split(TAG_SEPARATOR_REGEX);
                if (_logger.isDebugEnabled()) {
                    _logger.debug(_resources.getString("ResinAppManager.existing-container-tag", repoTagFromDocker[0]));
                }
                if (repoAndTag[0].equals(repoTagFromDocker[0])) {
                    oldContainerId = dockerContainer.getId();
                    names = dockerContainer.getNames();
                    break;
                }
            }
        }

        // The image must be in Docker before create or update refers to its repo:tag, so it is
        // loaded on both paths.
        loadImage(f);

        // No container of this repository exists, so a new one is created under the given name and
        // started, and its id is returned.
        if (oldContainerId == null) {
            DockerContainerInfo createdContainer = createContainer(newImageRepoTagToCreate, containerName);
            startContainer(createdContainer.getId());
            return createdContainer.getId();
        } else {
            String persistName = null;
            if (names != null && names.size() > 0) {
                // Docker lists container names with a leading slash, for example "/myapp", so
                // substring(1) gives "myapp" for the replacement to reuse.
                persistName = names.get(0).substring(1);
            }
            String newId = "";
            // oldContainerId and persistName are assigned more than once, so the anonymous Thread
            // below cannot capture them; these single-assignment copies can be captured.
            String oldContainerIdToUpdate = oldContainerId;
            String newImageNameToUpdate = newImageRepoTagToCreate;
            String nameToPersist = persistName;
            // Runs the lookup again in case it failed or found nothing during activation.
            if (predixMachineContainerId.isEmpty()) {
                savePredixMachineInfo();
            }
            // When the container to replace is the agent's own, the update runs on a separate
            // thread after a two-second pause, so this call returns "" before the update begins.
            // The update's result and any failure are only logged.
            if (predixMachineContainerId.equals(oldContainerId)) {
                Thread t = new Thread("Update Predix Machine Thread") {
                    @Override
                    public void run() {
                        try {
                            // An interrupted pause is ignored, and the update goes ahead anyway.
                            Thread.sleep(2000);
                        } catch (InterruptedException ie) {}
                        _logger.info(_resources.getString("ResinAppManager.updating"));
                        try {
                            updateContainer(oldContainerIdToUpdate, newImageNameToUpdate, nameToPersist);
                        } catch (AppManagerException be) {
                            _logger.error(_resources.getString("MachineCommandHandler.error_stopping", be.getMessage()));
                        }
                    }
                };
                t.start();
            } else {
                // Any other container is updated synchronously, and the supervisor's new id is
                // returned.
                newId = updateContainer(oldContainerId, newImageRepoTagToCreate, persistName);
            }
            return newId;
        }
    }
    
    @Override
    public void startContainer(String containerId) throws AppManagerException {
        _logger.info(_resources.getString("ResinAppManager.starting-container", containerId));
        HttpResponseWrapper response;
        try {
            response = this.httpClient.post(getApiUrl("/v1/containers/%s/start", null, containerId), null);
        } catch (InterruptedException | URISyntaxException e) {
            _logger.error(_resources.getString("ResinAppManager.error_starting_container_exception", containerId), e);
            throw new AppManagerException(
                    _resources.getString("ResinAppManager.error_starting_container_exception", containerId));
        }
        if (response.getStatusCode() == HttpStatus.SC_OK) {
            _logger.info(_resources.getString("ResinAppManager.container-started"));
            return;
        }

        _logger.error(_resources.getString("ResinAppManager.error_starting_container", containerId,
                response.getStatusCode(), response.getContent()));
        throw new AppManagerException(_resources.getString("ResinAppManager.error_starting_container", containerId,
                response.getStatusCode(), response.getContent()));        
    }

    @Override
    public void stopContainer(String containerId) throws AppManagerException {
        _logger.info(_resources.getString("ResinAppManager.stopping-container", containerId));

        DockerContainerInfo container = getSingleContainer(containerId);
        if (container == null) {
            _logger.info(_resources.getString("ResinAppManager.no-container", containerId));
            return;
        } else {
            if (predixMachineContainerId.isEmpty()) {
                savePredixMachineInfo();
            }
            if (predixMachineContainerId.equals(container.getId())) {
                throw new AppManagerException(_resources.getString("ResinAppManager.exception.stopping-predix-machine-forbidden"));
            }

            // A status like "Exited (137) 2 minutes ago" returns here with no request; other
            // non-running states, such as "Created", still reach the stop call.
            if (container.getStatus().contains(PREFIX_REGEX_FOR_STOPPED_CONTAINER)) {
                _logger.info(_resources.getString("ResinAppManager.container-already-stopped", container.getImage(),
                        containerId));
                return;
            }
        }

        HttpResponseWrapper response;
        try {
            response = this.httpClient.post(getApiUrl("/v1/containers/%s/stop", null, containerId), null);
        } catch (InterruptedException | URISyntaxException e) {
            _logger.error(_resources.getString("ResinAppManager.error_stopping_container_exception", containerId), e);
            throw new AppManagerException(
                    _resources.getString("ResinAppManager.error_stopping_container_exception", containerId));
        }
        if (response.getStatusCode() == HttpStatus.SC_OK) {
            _logger.info(_resources.getString("ResinAppManager.container-stopped"));
            return;
        }

        _logger.error(_resources.getString("ResinAppManager.error_stopping_container", containerId,
                response.getStatusCode(), response.getContent()));
        throw new AppManagerException(_resources.getString("ResinAppManager.error_stopping_container", containerId,
                response.getStatusCode(), response.getContent()));
    }

    @Override
    public void deleteContainer(String containerId) throws AppManagerException {
        _logger.info(_resources.getString("ResinAppManager.deleting-container", containerId));

        DockerContainerInfo container = getSingleContainer(containerId);
        if (container == null) {
            _logger.info(_resources.getString("ResinAppManager.no-container", containerId));
            return;
        } else {
            if (predixMachineContainerId.isEmpty()) {
                savePredixMachineInfo();
            }
            if (predixMachineContainerId.equals(container.getId())) {
                throw new AppManagerException(_resources.getString("ResinAppManager.exception.stopping-predix-machine-forbidden"));
            }
        }
        stopContainer(containerId);
        HttpResponseWrapper response;
        try {
            HttpDelete deleteRequest = new HttpDelete(getApiUrl("/v1/containers/%s", null, containerId));
            // Copying the client's default config and building it unchanged sets those defaults
            // explicitly on this request.
            RequestConfig requestConfig = RequestConfig.copy(this.httpClient.getDefaultRequestConfig())
                    .build();
            deleteRequest.setConfig(requestConfig);
            response = this.httpClient.sendRequest(deleteRequest);
        } catch (InterruptedException | URISyntaxException e) {
            _logger.error(_resources.getString("ResinAppManager.error_deleting_container_exception", containerId), e);
            throw new AppManagerException(
                    _resources.getString("ResinAppManager.error_deleting_container_exception", containerId));
        }
        if (response.getStatusCode() == HttpStatus.SC_OK) {
            _logger.info(_resources.getString("ResinAppManager.container-deleted"));
            return;
        }

        _logger.error(_resources.getString("ResinAppManager.error_deleting_container", containerId,
                response.getStatusCode(), response.getContent()));
        throw new AppManagerException(_resources.getString("ResinAppManager.error_deleting_container", containerId,
                response.getStatusCode(), response.getContent()));
    }

    @Override
    public void deleteImage(String repoTag) throws AppManagerException {
        _logger.info(_resources.getString("ResinAppManager.deleting-container", repoTag));

        HttpResponseWrapper response;
        try {
            HttpDelete deleteRequest = new HttpDelete(getApiUrl("/v1/images/%s", null, repoTag));
            RequestConfig requestConfig = RequestConfig.copy(this.httpClient.getDefaultRequestConfig())
                    .build();
            deleteRequest.setConfig(requestConfig);
            response = this.httpClient.sendRequest(deleteRequest);
        } catch (InterruptedException | URISyntaxException e) {
            _logger.error(_resources.getString("ResinAppManager.error_deleting_image_exception", repoTag), e);
            throw new AppManagerException(
                    _resources.getString("ResinAppManager.error_deleting_image_exception", repoTag));
        }
        if (response.getStatusCode() == HttpStatus.SC_OK) {
            _logger.info(_resources.getString("ResinAppManager.image-deleted"));
            return;
        }

        _logger.error(_resources.getString("ResinAppManager.error_deleting_image", repoTag,
                response.getStatusCode(), response.getContent()));
        throw new AppManagerException(_resources.getString("ResinAppManager.error_deleting_image", repoTag,
                response.getStatusCode(), response.getContent()));
    }

    /**
     * Sends a Docker create request that uses host networking and the unless-stopped restart
     * policy, and sets a name only when containerName is non-empty, so an empty name lets Docker
     * choose one. A 200 reply is parsed into DockerContainerInfo so the caller can start the
     * container by id.
     */
    private DockerContainerInfo createContainer(String imageRepoTag, String containerName) throws AppManagerException {
        DockerCreateContainerRequest request = new DockerCreateContainerRequest();
        request.setImage(imageRepoTag);

        // HostConfigs is an inner class, so it has to be built from the request instance it
        // belongs to.
        HostConfigs hostConfig = request.new HostConfigs();
        hostConfig.setNetworkMode(CONTAINER_NETWORK_MODE);
        // This restart map is built the same way in updateContainer; keep the two in step so an
        // updated container behaves like a created one.
        Map<String, Object> restartPolicyConfig = new HashMap<>();
        restartPolicyConfig.put("name", UNLESS_STOPPED);
        restartPolicyConfig.put("MaximumRetryCount", 0);

        hostConfig.setRestartPolicy(restartPolicyConfig);
        request.setHostConfig(hostConfig);

        if (containerName.length() != 0) {
            request.setName(containerName);
        }

        HttpEntity requestBody;
        try {
            _logger.info(_resources.getString("ResinAppManager.creating-container", imageRepoTag));

            requestBody = EntityBuilder.create().setText(_mapper.writeValueAsString(request))
                    .setContentType(ContentType.APPLICATION_JSON).build();
        } catch (IOException e) {
            _logger.error(_resources.getString("ResinAppManager.error_preparing_create_container_request",
                    imageRepoTag), e);
            throw new AppManagerException(_resources.getString("ResinAppManager.error_preparing_create_container_request",
                    imageRepoTag));
        }

        try {
            HttpResponseWrapper response = this.httpClient.post(getApiUrl("/v1/containers/create", null), requestBody);
            if (response.getStatusCode() != HttpStatus.SC_OK) {
                _logger.error(_resources.getString("ResinAppManager.error_creating_container", imageRepoTag),
                        response.getContent());
                throw new AppManagerException(
                        _resources.getString("ResinAppManager.error_creating_container", imageRepoTag));
            }
            return (DockerContainerInfo) _mapper.readValue(response.getContent(), DockerContainerInfo.class);
        } catch (IOException | InterruptedException | URISyntaxException e) {
            _logger.error(_resources.getString("ResinAppManager.error_creating_container", imageRepoTag), e);
            throw new AppManagerException(_resources.getString("ResinAppManager.error_creating_container", imageRepoTag));
        }
    }

    /**
     * Builds the same host settings as createContainer and POSTs them to the update endpoint with
     * the old id as a query parameter, then returns the id from the reply. The reply body is
     * parsed before the status is checked, so an error reply whose body is not JSON ends up as the
     * generic error-updating-container exception rather than update-container-failed.
     */
    public String updateContainer(String oldContainerId, String newImageRepoTag, String persistName)
            throws AppManagerException {
        DockerCreateContainerRequest request = new DockerCreateContainerRequest();
        request.setImage(newImageRepoTag);

        HostConfigs hostConfig = request.new HostConfigs();
        hostConfig.setNetworkMode(CONTAINER_NETWORK_MODE);
        Map<String, Object> restartPolicyConfig = new HashMap<>();
        restartPolicyConfig.put("name", UNLESS_STOPPED);
        restartPolicyConfig.put("MaximumRetryCount", 0);

        hostConfig.setRestartPolicy(restartPolicyConfig);

        // Only the agent's own replacement container gets the supervisor address and key as
        // environment variables, so the new agent can find and use the API the same way init does.
        if (oldContainerId.equals(predixMachineContainerId)) {
            // doPrivileged lets the environment reads run with this code's own permissions when a
            // SecurityManager is active.
            List<String> environmentVariables = AccessController.doPrivileged(new PrivilegedAction<List<String>>() {
                @Override
                public List<String> run() {
                    List<String> envs = new ArrayList<>();
                    // An unset variable turns into the literal text "null" after the equals sign.
                    envs.add("RESIN_SUPERVISOR_ADDRESS=" + System.getenv("RESIN_SUPERVISOR_ADDRESS"));
                    envs.add("RESIN_SUPERVISOR_API_KEY=" + System.getenv("RESIN_SUPERVISOR_API_KEY"));
                    return envs;
                }
            });

            request.setEnv(environmentVariables);
        }
        request.setHostConfig(hostConfig);

        // persistName is null when the old container reported no names, and then no name is set on
        // the replacement.
        if (persistName != null) {
            request.setName(persistName);
        }

        HttpEntity requestBody;
        try {
            _logger.info(_resources.getString("ResinAppManager.updating-container", newImageRepoTag));

            requestBody = EntityBuilder.create().setText(_mapper.writeValueAsString(request))
                    .setContentType(ContentType.APPLICATION_JSON).build();
        } catch (IOException e) {
            _logger.error(
                    _resources.getString("ResinAppManager.error_preparing_update_container_request", oldContainerId,
                            newImageRepoTag),
                    e);
            throw new AppManagerException(
                    _resources.getString("ResinAppManager.error_preparing_update_container_request", oldContainerId,
                            newImageRepoTag));
        }

        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("oldContainerId", oldContainerId);
            HttpResponseWrapper response = this.httpClient.post(getApiUrl("/v1/containers/update", params), requestBody);
            CreateContainerResponse resinResponse = (CreateContainerResponse) _mapper.readValue(response.getContent(),
                    CreateContainerResponse.class);
            if (response.getStatusCode() != HttpStatus.SC_OK) {
                _logger.error(_resources.getString("ResinAppManager.update-container-failed", response.getReasonPhrase()));
                throw new AppManagerException(
                        _resources.getString("ResinAppManager.update-container-failed", response.getReasonPhrase()));
            }
            if (_logger.isDebugEnabled()) {
                _logger.debug(_resources.getString("ResinAppManager.container-updated", newImageRepoTag, oldContainerId,
                        resinResponse.getId()));
            }
            return resinResponse.getId();
        } catch (InterruptedException | URISyntaxException | IOException e) {
            _logger.error(_resources.getString("ResinAppManager.error-updating-container"));
            throw new AppManagerException(_resources.getString("ResinAppManager.error-updating-container"));
        }
    }

    /**
     * Parses the listing into an array. Parse errors are wrapped in AppManagerException, and
     * exceptions from getAllContainers pass through unchanged.
     */
    private DockerContainerInfo[] getContainers() throws AppManagerException {
        DockerContainerInfo[] containers = null;

        try {
            String containersJson = getAllContainers();
            containers = _mapper.readValue(containersJson, DockerContainerInfo[].class);
            if (_logger.isDebugEnabled()) {
                _logger.debug(_resources.getString("ResinAppManager.running-containers", containersJson));
            }
        } catch (IOException e1) {
            _logger.error(_resources.getString("ResinAppManager.error-retrieving-containers"));
            throw new AppManagerException(_resources.getString("ResinAppManager.error-retrieving-containers"));
        }
        return containers;
    }
    
    /**
     * all=1 includes stopped containers, which the Exited check in stopContainer and the lookups
     * in getSingleContainer and savePredixMachineInfo depend on. Any status other than 200 throws.
     */
    private String getAllContainers() throws AppManagerException {
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("all", "1");
            HttpResponseWrapper getContainersResponse = this.httpClient.get(getApiUrl("/v1/containers", params));
            if (getContainersResponse.getStatusCode() != HttpStatus.SC_OK) {
                _logger.error(_resources.getString("ResinAppManager.get-containers-failed"));
                throw new AppManagerException(_resources.getString("ResinAppManager.get-containers-failed"));
            }
            if (_logger.isDebugEnabled()) {
                _logger.debug(_resources.getString("ResinAppManager.running-containers",
                        getContainersResponse.getContent()));
            }

            return getContainersResponse.getContent();
        } catch (InterruptedException | URISyntaxException e1) {
            _logger.error(_resources.getString("ResinAppManager.error-retrieving-containers"));
            throw new AppManagerException(_resources.getString("ResinAppManager.error-retrieving-containers"));
        }
    }

    /**
     * Linear scan that matches only the full id exactly, so a short id prefix finds nothing.
     * Returns null when no container matches.
     */
    private DockerContainerInfo getSingleContainer(String containerId) throws AppManagerException {
        DockerContainerInfo[] containers = getContainers();
        for (DockerContainerInfo dockerContainerInfo : containers) {
            if (dockerContainerInfo.getId().equals(containerId)) {
                return dockerContainerInfo;
            }
        }
        return null;
    }

    /**
     * Streams the whole archive file as the body of the image-load request. try-with-resources
     * closes the file after the post returns, whether or not it succeeded, and only a 200 reply
     * counts as loaded.
     */
    private void loadImage(File f) throws AppManagerException {
        HttpResponseWrapper containerLoadResponse;
        try (InputStream appInStream = new FileInputStream(f);) {
            HttpEntity requestBody = EntityBuilder.create().setStream(appInStream).build();
            containerLoadResponse = this.httpClient.post(getApiUrl("/v1/images/load", null), requestBody);

        } catch (InterruptedException | URISyntaxException | IOException e) {
            _logger.error(_resources.getString("ResinAppManager.error_loading_app"), e);
            throw new AppManagerException(_resources.getString("ResinAppManager.error_loading_app"));
        }

        if (containerLoadResponse.getStatusCode() != HttpStatus.SC_OK) {
            _logger.error(_resources.getString("ResinAppManager.error_loading_app"));
            throw new AppManagerException(_resources.getString("ResinAppManager.error_loading_app"));
        }
        _logger.info(_resources.getString("ResinAppManager.image-loaded"));
    }

    private String getImageRepoTagToCreate(String appName, File f) throws AppManagerException {
        DockerRepository[] repoInfo = null;
        try {
            FileSystemManager fsManager = VFS.getManager();
            fsManager.setLogger(null);
            String fsUri = "tgz:file://" + f.getAbsolutePath();
            repoInfo = getManifestFile(fsManager, fsUri);
        } catch (FileSystemException e) {
            _logger.error(_resources.getString("ResinAppManager.error_reading_container_download"), e);
            throw new AppManagerException(_resources.getString("ResinAppManager.error_reading_container_download"));
        }
        if (repoInfo == null) {
            _logger.error(_resources.getString("ResinAppManager.container.fail-to-read", appName));
            throw new AppManagerException(_resources.getString("ResinAppManager.container.fail-to-read", appName));
        }
        return repoInfo[0].getRepoTags().get(0);
    }
    
    /**
     * The "!/manifest.json" suffix addresses the entry inside the archive. Any IOException,
     * including a missing entry, is logged and gives null, which the caller turns into an
     * exception.
     */
    private DockerRepository[] getManifestFile(FileSystemManager fsManager, String fileLocation) {
        DockerRepository[] repoInfo = null;
        try (FileObject manifestArchive = fsManager.resolveFile(fileLocation + "!/manifest.json");
                FileContent content = manifestArchive.getContent();
                InputStream repoIs = content.getInputStream();) {

            repoInfo = _mapper.readValue(repoIs, DockerRepository[].class);
            // The shared manager caches the archive's file system; closing it lets go of the file.
            fsManager.closeFileSystem(manifestArchive.getFileSystem());
        } catch (IOException e) {
            _logger.error(_resources.getString("ResinAppManager.cant-read-file", fileLocation));
        }
        return repoInfo;
    }

    /**
     * Declarative Services binds this mandatory reference before calling the activate method, so
     * init can rely on the factory being set.
     */
    @Reference
    public void setHttpClientFactory(IPredixCloudHttpClientFactory service) {
        this.httpClientFactory = service;
    }

    /**
     * Hands the client back when the factory goes away; later requests would find httpClient set
     * to null.
     */
    public void unsetHttpClientFactory(IPredixCloudHttpClientFactory service) {
        closeHttpClient();
    }

    /**
     * The null check makes repeated calls harmless, and the client is released through the factory
     * that created it.
     */
    private void closeHttpClient() {
        if (this.httpClient != null) {
            this.httpClientFactory.deleteHttpClient(this.httpClient);
            this.httpClient = null;
        }
    }

    private URI getApiUrl(String path, Map<String, String> queryParams, Object... params) throws URISyntaxException {
        String queryString = "?apikey=" + this.resinApiKey;
        if (queryParams != null) {
            for (Entry<String, String> entry : queryParams.entrySet()) {
                queryString = queryString + "&" + entry.getKey() + "=" + entry.getValue();
            }
        }
        return new URI(this.resinApiUrl + String.format(path, params) + queryString);
    }
}
