/*
 * Opens the Jackrabbit repository at the configured JCR repository path and runs a consistency
 * check with repair on each workspace its configuration lists, printing a report for each
 * workspace to standard output. The repository home is resolved first; when it holds no
 * repository.xml the run ends without opening anything. The repository is shut down after the
 * checks even when one of them fails, and repository errors end the run as a RuntimeException.
 */
package com.torrotro.deployit;

import java.io.File;
import java.io.FileNotFoundException;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.core.RepositoryContext;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.apache.jackrabbit.core.config.WorkspaceConfig;
import org.apache.jackrabbit.core.persistence.PersistenceManager;
import org.apache.jackrabbit.core.persistence.check.ConsistencyChecker;
import org.apache.jackrabbit.core.persistence.check.ConsistencyReport;
import org.apache.jackrabbit.core.persistence.check.ReportItem;
import org.springframework.util.ResourceUtils;

/**
 * Repairs the Jackrabbit repository: runs the consistency check with fix on each workspace.
 */
public class JcrRecovery extends Recovery {

    public JcrRecovery(ServerLaunchOptions launchOptions, ServerConfigFile serverConfigFile) {
        super(launchOptions, serverConfigFile);
    }

    @Override
    protected void recover() {
        final File home;
        try {
            // Spring's ResourceUtils accepts a plain path, a file: URL or a classpath: location; a
            // relative path such as the default repository resolves against the working directory.
            home = ResourceUtils.getFile(serverConfiguration.getJcrRepositoryPath());
        } catch (FileNotFoundException e) {
            throw new IllegalStateException("Cannot resolve the JCR repository path " + serverConfiguration.getJcrRepositoryPath(), e);
        }
        final File repositoryXml = new File(home, "repository.xml");
        if (!repositoryXml.exists()) {
            System.out.println("No JCR repository found at " + home.getAbsolutePath() + ". Nothing to recover.");
            return;
        }

        try {
            final RepositoryContext context = RepositoryContext.create(RepositoryConfig.create(repositoryXml, home));
            try {
                for (WorkspaceConfig workspace : context.getRepositoryConfig().getWorkspaceConfigs()) {
                    checkWorkspace(context, workspace.getName());
                }
            } finally {
                // This runs in finally so that a failing workspace check still shuts the
                // repository down and releases its files.
                context.getRepository().shutdown();
            }
        } catch (RepositoryException e) {
            throw new RuntimeException("Recovery of the JCR repository at " + home.getAbsolutePath() + " failed", e);
        }
        System.out.println("Recovery finished.");
    }

    private static void checkWorkspace(RepositoryContext context, String workspaceName) throws RepositoryException {
        final PersistenceManager persistenceManager = context.getWorkspaceInfo(workspaceName).getPersistenceManager();
        // Only persistence managers that implement ConsistencyChecker can be checked; any other is
        // reported and skipped instead of failing the run.
        if (!(persistenceManager instanceof ConsistencyChecker)) {
            System.out.println("Workspace " + workspaceName + ": its persistence manager cannot check consistency, skipped.");
            return;
        }
        System.out.println("Checking workspace " + workspaceName + "...");
        // Checks the whole workspace recursively and repairs what it can, with no lost-and-found
        // node and no listener.
        final ConsistencyReport report = ((ConsistencyChecker) persistenceManager).check(null, true, true, null, null);
        System.out.println("Workspace " + workspaceName + ": " + report.getNodeCount() + " nodes checked, " + report.getItems().size() + " problems found.");
        for (ReportItem item : report.getItems()) {
            System.out.println("\t" + item.getNodeId() + ": " + item.getMessage() + (item.isRepaired() ? " (fixed)" : " (not fixed)"));
        }
    }
}
