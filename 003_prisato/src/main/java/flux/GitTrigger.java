package flux;

import java.io.Serializable;

/**
 * Trigger interface for the git trigger.
 * 
 * 
 */
public interface GitTrigger extends Trigger
{
  /**
   * Sets the repository URL
   * @param url the repository URL
   */
  void setRepositoryUrl(String url);

  /**
   * Git Trigger result
   */
  public class GitTriggerResult implements Serializable, Cloneable
  {
  	/**
  	 * Commit id of the HEAD ref reported by the remote; set only when the trigger fires.
  	 */
  	public String commitId;
  	@Override
    public Object clone() throws CloneNotSupportedException
    {
      // Shallow copy is enough, since the only field is an immutable String.
      return super.clone();
    }  

  }
  
  void setPath(String path);
  
  void setPollingDelay(String pollingDelay);
}
