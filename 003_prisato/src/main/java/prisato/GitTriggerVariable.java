package prisato;

import java.io.Serializable;

/**
 * This class defines the GitTriggerVariable
 * 	GitRepositoryURL
 *  Path to git command
 */
public class GitTriggerVariable implements Serializable, Cloneable {
	private String repositoryUrl;
	/**
	 * Optional; when set, prefixed directly to "git", so it must end with a path separator.
	 */
	private String path;
	/**
	 * Default of one minute in the time expression syntax passed to applyTimeExpression.
	 */
	private String pollingDelay = "+1m";
	
	
	/**
	 * @return the repositoryUrl
	 */
	public String getRepositoryUrl() {
		return repositoryUrl;
	}
	/**
	 * @param repositoryUrl the repositoryUrl to set
	 */
	public void setRepositoryUrl(String repositoryUrl) {
		this.repositoryUrl = repositoryUrl;
	}
	
	
	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}
	/**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}
	/**
	 * @return the pollingDelay
	 */
	public String getPollingDelay() {
		return pollingDelay;
	}
	/**
	 * @param pollingDelay the pollingDelay to set
	 */
	public void setPollingDelay(String pollingDelay) {
		this.pollingDelay = pollingDelay;
	}

	
}
