/*
 * Tests a polling trigger that reads the HEAD commit of a git repository by running the git
 * program. The trigger remembers that commit in the flow chart's GIT_CHANGESET variable and fires
 * only when it changes. Each test gets a new repository in a temporary folder with one empty
 * commit, and the git helper runs real git commands in it. The context records audit-trail details
 * in a list instead of sending them, and the engine callback collects results.
 */
package prisato;

import static org.junit.Assert.*;

import flux.Engine;
import flux.EngineException;
import flux.FlowContext;
import flux.GitTrigger;
import flux.GitTrigger.GitTriggerResult;
import flux.GitTriggerFactory;
import flux.dev.NotTriggeredException;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GitTriggerImplTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> audit = new ArrayList<>();
    private final List<Object> results = new ArrayList<>();
    private FlowChartImpl flowChart;
    private GitTriggerImpl trigger;
    private FlowContext context;
    private File repo;

    @Before
    public void setUp() throws Exception {
        flowChart = new FlowChartImpl();
        GitTriggerFactory factory = new GitTriggerFactory();
        factory.init(flowChart);
        GitTrigger made = factory.makeGitTrigger("Git Trigger");
        trigger = (GitTriggerImpl) made;
        // The overridden sendToAuditTrail keeps only the details text, which is where the tests
        // look for the commit ID.
        context = new FlowContext(new Engine(results::add), flowChart, trigger.getName()) {
            @Override
            public void sendToAuditTrail(String event, String details) {
                audit.add(details);
            }
        };
        repo = folder.newFolder("repo");
        // Initialising the repository and making one commit ensures HEAD exists before any poll.
        git("init", "-q");
        commit("first");
    }

    private String git(String... args) throws Exception {
        // The -c options supply an identity so that commits succeed without any global git
        // configuration.
        List<String> command = new ArrayList<>(List.of("git", "-c", "user.name=Test", "-c", "user.email=test@example.com"));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).directory(repo).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        // Error output is merged into the captured text, so a non-zero exit fails the test with
        // git's own messages.
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    private String commit(String message) throws Exception {
        // --allow-empty lets commits be made without files; the method returns the new HEAD ID.
        git("commit", "-q", "--allow-empty", "-m", message);
        return git("rev-parse", "HEAD");
    }

    private Object changeSet() {
        // Reads from the flow chart's variable manager, not the trigger's, because the last-seen
        // commit is stored there.
        return flowChart.getVariableManager().get(GitTriggerImpl.GIT_CHANGESET);
    }

    private void assertNotTriggered() throws Exception {
        try {
            trigger.execute(context);
            fail("fired");
        } catch (NotTriggeredException expected) {
        }
    }

    @Test
    public void settingsAreKeptInTheHiddenVariable() {
        trigger.setRepositoryUrl(repo.getPath());
        trigger.setPath("/usr/bin/");
        trigger.setPollingDelay("+2s");
        GitTriggerVariable v = (GitTriggerVariable) trigger.getVariableManager().get(GitTriggerImpl.TRIGGER_VARIABLE);
        assertEquals(repo.getPath(), v.getRepositoryUrl());
        assertEquals("/usr/bin/", trigger.getPath());
        assertEquals("+2s", trigger.getPollingDelay());
        assertTrue(trigger.getHiddenVariableNames().contains("GIT_TRIGGER"));
    }

    @Test
    public void verifyRejectsAnEmptyRepositoryUrl() throws Exception {
        try {
            trigger.verify();
            fail();
        } catch (EngineException e) {
            assertEquals("Expected \"Repository URL\" to be non-null or non-empty, but it was null or empty.", e.getMessage());
        }
        trigger.setRepositoryUrl(repo.getPath());
        trigger.verify();
    }

    @Test
    public void firesOnceWhenHeadMoves() throws Exception {
        trigger.setRepositoryUrl(repo.getPath());
        // The first poll only records HEAD without firing, and a second poll with no change stays
        // quiet.
        assertNotTriggered();
        assertEquals(git("rev-parse", "HEAD"), changeSet());
        assertNotTriggered();

        String second = commit("second");
        // A new commit fires once with its ID, updates the stored value and writes one audit entry
        // holding the ID in CDATA; the next unchanged poll adds no further entry.
        GitTriggerResult result = (GitTriggerResult) trigger.execute(context);
        assertEquals(second, result.commitId);
        assertEquals(second, changeSet());
        assertEquals(1, audit.size());
        assertTrue(audit.get(0).contains("<![CDATA[" + second + "]]>"));
        assertNotTriggered();
        assertEquals(1, audit.size());
    }

    @Test
    public void aRepositoryThatCannotBeReadNeitherFiresNorStores() throws Exception {
        // A repository that cannot be read does not fire and stores nothing.
        trigger.setRepositoryUrl(new File(folder.getRoot(), "missing").getPath());
        assertNotTriggered();
        assertNull(changeSet());

        trigger.setRepositoryUrl(repo.getPath());
        assertNotTriggered();
        String head = git("rev-parse", "HEAD");
        // After a good poll, a failed read leaves the earlier commit ID in place.
        trigger.setRepositoryUrl(new File(folder.getRoot(), "missing").getPath());
        assertNotTriggered();
        assertEquals(head, changeSet());
    }

    @Test
    public void thePathNamesTheFolderOfGit() throws Exception {
        File bin = folder.newFolder("bin");
        File fake = new File(bin, "git");
        Files.writeString(fake.toPath(), "#!/bin/sh\nprintf 'abc123\\tHEAD\\n'\n");
        assertTrue(fake.setExecutable(true));
        trigger.setRepositoryUrl(repo.getPath());
        // The folder is given with a trailing separator, and the trigger then runs the git found
        // there instead of the one on the search path.
        trigger.setPath(bin.getPath() + File.separator);
        assertNotTriggered();
        assertEquals("abc123", changeSet());
    }

    @Test
    public void detailsHoldTheCommitIdAsTheResult() {
        GitTriggerResult result = new GitTriggerResult();
        result.commitId = "abc123";
        // The details are an event-message XML string, with the commit ID as the "result" property
        // in CDATA.
        assertEquals("<event-message-entry><event-description>Exiting Git Trigger \"Git Trigger\"</event-description>"
                + "<message-detail><detail><property><name><![CDATA[result]]></name><value><![CDATA[abc123]]></value>"
                + "</property></detail></message-detail></event-message-entry>", trigger.getDetails(result, "Git Trigger"));
        // A result without a commit ID produces no property element.
        assertFalse(trigger.getDetails(new GitTriggerResult(), "Git Trigger").contains("<property>"));
    }

    @Test
    public void pollsAfterTheDelayAndExpeditesWithNoResult() throws Exception {
        trigger.setPollingDelay("+2m");
        long expected = System.currentTimeMillis() + 120_000;
        // A "+2m" delay puts the next poll 120000 ms ahead, with 1000 ms allowed either way.
        assertEquals(expected, trigger.getNextPollingDate().getTime(), 1000);

        context.getEngine().put(flowChart);
        // Expediting the flow chart through the engine fires once and passes a null result.
        assertEquals(1, context.getEngine().expedite(flowChart.getName()));
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }

    @Test
    public void beanInfoDescribesTheThreeProperties() throws Exception {
        BeanInfo info = new GitTriggerImplBeanInfo();
        List<String> names = new ArrayList<>();
        for (PropertyDescriptor d : info.getPropertyDescriptors()) {
            names.add(d.getName());
        }
        assertEquals(List.of("repositoryUrl", "path", "pollingDelay"), names);
        // repositoryUrl, the first descriptor, is marked required.
        assertEquals(Boolean.TRUE, info.getPropertyDescriptors()[0].getValue("required"));
        assertEquals("Core", info.getBeanDescriptor().getValue("category"));
        assertNotNull(info.getIcon(BeanInfo.ICON_COLOR_16x16));
        assertNotNull(info.getIcon(BeanInfo.ICON_COLOR_32x32));
    }
}
