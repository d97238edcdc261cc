/*
 * Polls a git remote by running "git ls-remote -- <url>" as a child process, taking the SHA on the
 * HEAD line and comparing it with the SHA stored under GIT_CHANGESET in the enclosing flow chart's
 * variable manager. The URL, command path and polling delay live together in one
 * GitTriggerVariable kept under TRIGGER_VARIABLE in this trigger's own variable manager. Each
 * setter reads that object, changes one field and writes it back. The first execute call only
 * records HEAD and never fires. Later calls fire when HEAD differs, returning a GitTriggerResult
 * and sending an audit trail entry built by getDetails.
 */
package prisato;

import flux.EngineException;
import flux.EngineHelper;
import flux.Factory;
import flux.FlowContext;
import flux.GitTrigger;
import flux.dev.NotTriggeredException;

import prisato.audittrail.AuditTrailConstants;
import prisato.xml.five_zero_converter.ElementNames;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * <code>GitTriggerImpl</code> implements an action that fires when a change in a git repository 
 * is detected
 * 
 */

public class GitTriggerImpl extends TriggerImpl implements GitTrigger
{

	public static final String TRIGGER_VARIABLE = "GIT_TRIGGER";
	public static final String GIT_CHANGESET = "GIT_CHANGESET";
	public static final String EXEC_LS_REMOTE = "git ls-remote ";




	/**
	 * Builds the trigger inside a new FlowChartImpl under a fixed name, so it can be made without
	 * an enclosing flow chart.
	 */
	public GitTriggerImpl()
	{
		super(new FlowChartImpl(), "Git Trigger");
	}


	public GitTriggerImpl(FlowChartImpl flowChartImpl, String name)
	{
		super(flowChartImpl, name);
	}

	/**
	 * Adds the settings variable's name to the set the superclass reports as hidden.
	 */
	@Override
	public Set<String> getHiddenVariableNames()
	{
		Set<String> set = super.getHiddenVariableNames();
		set.add(TRIGGER_VARIABLE);
		return set;
	}

	public String getRepositoryUrl() {
		return getVariable().getRepositoryUrl();
	}

	/**
	 * Read, change and write back: getVariable supplies defaults when nothing is stored yet, so
	 * setting one field keeps the other two, and the put in setVariable makes the change land in
	 * the variable manager.
	 */
	public void setRepositoryUrl(String url) {
		GitTriggerVariable var = getVariable();
		var.setRepositoryUrl(url);
		setVariable(var);
	}

	public String getPath() {
		return getVariable().getPath();
	}

	public void setPath(String path) {
		GitTriggerVariable var = getVariable();
		var.setPath(path);
		setVariable(var);
	}

	public String getPollingDelay() {
		return getVariable().getPollingDelay();
	}

	public void setPollingDelay(String timeExpression) {
		GitTriggerVariable var = getVariable();
		var.setPollingDelay(timeExpression);
		setVariable(var);
	}

	/**
	 * Get the next time this trigger will poll.
	 * 
	 * @return the next time this trigger will poll
	 */
	public Date getNextPollingDate()
	{
		// Resolves the polling delay, "+1m" unless set, through the engine's time expression
		// rules; an EngineException yields null instead of a date.
		try {
			Factory fluxFactory = Factory.makeInstance();
			EngineHelper engineHelper = fluxFactory.makeEngineHelper();
			return engineHelper.applyTimeExpression(getPollingDelay(), null, null);
		} catch (EngineException e) {
			return null;
		}
	}

	@Override
	public Object execute(FlowContext flowContext) throws Exception
	{
		GitTriggerResult result = new GitTriggerResult();
		String[] command = buildCommand();
		// The last seen SHA is kept on the flow chart, not on this trigger, so it lasts across
		// polls.
		String lastSeenChangeSet = (String)flowContext.getFlowChart().getVariableManager()
				.get(GIT_CHANGESET);

		// No SHA stored yet: record the current HEAD and report not triggered.
		if(StringUtil.isNullOrEmpty(lastSeenChangeSet)) {
			/* This is the first time thru.  Execute the command and
			 * set the change set
			 */
			Process process = Runtime.getRuntime().exec(command);
			byte [] buf = new byte[4096];
			InputStream in = process.getInputStream();
			int exitCode = -1;
			int bytesRead;
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// Stdout is read to the end before waitFor, so the child cannot block on a full pipe
			// while this thread waits for it to exit.
			for( bytesRead = in.read(buf); bytesRead != -1;
					bytesRead = in.read(buf)) {
				outputStream.write(buf, 0 , bytesRead);
			}
			try {
				exitCode = process.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			in.close();
			process.getErrorStream().close();
			process.getOutputStream().close();
			lastSeenChangeSet = outputStream.toString();
			// Splits on LF or CRLF, so output parses the same on either line ending.
			String [] lastSeenChangeSets = lastSeenChangeSet.split("\\r?\\n");
			lastSeenChangeSet = getHead(lastSeenChangeSets);
			// Stores only after a clean exit with a HEAD line; otherwise the next poll again takes
			// the first-time branch.
			if((exitCode == 0) && !StringUtil.isNullOrEmpty(lastSeenChangeSet)) {
				flowContext.getFlowChart().getVariableManager()
				.put(GIT_CHANGESET, lastSeenChangeSet);
			}
			try {
				outputStream.close();
			} catch (Exception e1) {
			}
			throw new NotTriggeredException();
		} else {
			/* Execute the command and check to see if the change set changed.
			 * If so, then this action was triggered.
			 */
			Process process = Runtime.getRuntime().exec(command);
			byte [] buf = new byte[4096];
			InputStream in = process.getInputStream();
			int exitCode = -1;
			int bytesRead;
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			for( bytesRead = in.read(buf); bytesRead != -1;
					bytesRead = in.read(buf)) {
				outputStream.write(buf, 0 , bytesRead);
			}
			try {
				exitCode = process.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			in.close();
			process.getErrorStream().close();
			process.getOutputStream().close();
			String latestChangeSet = outputStream.toString();
			String [] latestChangeSets = latestChangeSet.split("\\r?\\n");
			latestChangeSet = getHead(latestChangeSets);
			try {
				outputStream.close();
			} catch (Exception e1) {
			}
			// The stored SHA is replaced only after a clean exit with a HEAD line, so a failed
			// poll keeps the old value for the next comparison.
			if((exitCode == 0) && !StringUtil.isNullOrEmpty(latestChangeSet)) {
				flowContext.getFlowChart().getVariableManager()
				.put(GIT_CHANGESET, latestChangeSet);
			}
			// A failed command or a missing HEAD line means nothing is known to have changed.
			if((exitCode != 0) || StringUtil.isNullOrEmpty(latestChangeSet)
					|| lastSeenChangeSet.equalsIgnoreCase(latestChangeSet)) {
				throw new NotTriggeredException();
			} else {
				result.commitId = latestChangeSet;
			}
			flowContext.sendToAuditTrail("flux.audittrail.server.ExecutingActionEvent",
					getDetails(result,flowContext.getActionName()));
			return result;
		}
	}


	/**
	 * Builds an argument array rather than a shell string. From "git ls-remote " the base is
	 * {"git", "ls-remote"}; path is joined straight onto "git" with no separator, so a path of
	 * "/usr/bin/" gives "/usr/bin/git". Putting "--" before the URL keeps a URL starting with "-"
	 * from being read as an option.
	 */
	private String[] buildCommand() {
		String[] base = EXEC_LS_REMOTE.trim().split("\\s+");
		String[] command = new String[base.length + 2];
		System.arraycopy(base, 0, command, 0, base.length);
		if(!StringUtil.isNullOrEmpty(getPath())) {
			command[0] = getPath() + command[0];
		}
		command[base.length] = "--";
		command[base.length + 1] = getRepositoryUrl();
		return command;
	}


	/**
	 * Maps each ref name to its SHA and returns the one for HEAD, or null when no line names HEAD;
	 * if a ref appears twice, the later line wins.
	 */
	private String getHead(String[] changeSets) {
		Map<String, String> changeSetMap = new HashMap<>();
		for(String changeSet : changeSets) {
			String[] csEntry = changeSet.split("\\t");
			// Each ls-remote line is "<sha>\t<ref>"; a line with no tab, such as empty output,
			// is skipped.
			if(csEntry.length < 2) {
				continue;
			}
			changeSetMap.put(csEntry[1], csEntry[0]);
		}
		return changeSetMap.get("HEAD");
	}


	/**
	 * Only logs the call and returns null.
	 */
	@Override
	public Object expedite(FlowContext flowContext) throws Exception,
	NotTriggeredException
	{
		flowContext.getLogger().info("Expedite called for " + flowContext.getActionName());

		return null;
	}

	// Delegates to expedite.
	@Override
	public Object expediteTrigger(FlowContext flowContext) throws Exception,
	NotTriggeredException
	{
		return expedite(flowContext);
	}

	/**
	 * Only the repository URL is checked; path and polling delay may be empty.
	 */
	@Override
	public void verify() throws EngineException
	{
		if (StringUtil.isNullOrEmpty(getRepositoryUrl()))
		{
			throw new EngineException("Expected \"Repository URL\" to be non-null or non-empty, but it was null or empty.");
		}
	}

	@Override
	public Class getResultInfo()
	{
		return GitTriggerResult.class;
	}

	/**
	 * The result property is added only when commitId is non-empty, so an empty detail element is
	 * sent otherwise.
	 */
	@Override
	public String getDetails(Object result, String actionName)
	{
		GitTriggerResult gitResult = (GitTriggerResult)result;
		StringBuffer sb = new StringBuffer();
		String name = AuditTrailConstants.RESULT;
		String value = gitResult.commitId;
		if (!StringUtil.isNullOrEmpty(value))
		{
			sb.append("<property>");
			sb.append("<name>");
			sb.append("<![CDATA["+name+"]]>");
			sb.append("</name>");

			sb.append("<value>");
			sb.append("<![CDATA["+value+"]]>");
			sb.append("</value>");
			sb.append("</property>");
		}

		return ElementNames.open("event-message-entry") +
				ElementNames.open("event-description") +
				"Exiting " + actionName + " \"" + getName() + "\"" +
				ElementNames.close("event-description") +
				ElementNames.open("message-detail") +
				ElementNames.open("detail") +
				sb.toString() +
				ElementNames.close("detail") +
				ElementNames.close("message-detail") +
				ElementNames.close("event-message-entry");
	}


	/**
	 * Creates and stores a default GitTriggerVariable the first time the settings are read.
	 */
	private GitTriggerVariable getVariable()
	{
		if (!getVariableManager().contains(TRIGGER_VARIABLE))
			getVariableManager().put(TRIGGER_VARIABLE, new GitTriggerVariable());
		return (GitTriggerVariable)getVariableManager().get(TRIGGER_VARIABLE);
	}


	private void setVariable(GitTriggerVariable variable)
	{
		getVariableManager().put(TRIGGER_VARIABLE, variable);
	}


}
