/*
 * Initialises a fresh Apache Jackrabbit repository for the setup, deleting whatever was at the
 * repository home first. When the inherited flag asks for it, a node named after the repository is
 * added under the root, carrying the repository id. The repository is shut down before returning,
 * and the initialised flag is set only after every step has succeeded.
 */
package com.torrotro.deployit.setup;

import com.torrotro.deployit.ServerConfigFile;
import com.torrotro.deployit.ServerLaunchOptions;

import java.io.File;
import java.io.IOException;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.springframework.util.FileSystemUtils;

/**
 * Setup that initialises an Apache Jackrabbit repository at the configured JCR repository path.
 */
public class JcrSetup extends Setup {
    static final String REPOSITORY_ID_PROPERTY = "repositoryId";

    public JcrSetup(String serverName, ServerConfigFile serverConfigFile, ServerLaunchOptions launchOptions) {
        super(serverName, serverConfigFile, launchOptions);
    }

    /**
     * Replaces whatever is at the repository home with a fresh repository.
     */
    @Override
    protected void initializeRepository() {
        try {
            final File home = resolveRepositoryHome().getFile();
            System.out.println("Initializing JCR repository at " + home.getAbsolutePath());
            // This is destructive: any existing repository data at this path is removed before the
            // new repository is created.
            FileSystemUtils.deleteRecursively(home);
            home.mkdirs();
            // RepositoryConfig.install writes a default repository.xml into the home, which is the
            // file that JcrRecovery later looks for.
            final RepositoryImpl repository = RepositoryImpl.create(RepositoryConfig.install(home));
            try {
                if (storeRepositoryIdWhenInitializingJcr) {
                    final Session session = repository.login(new SimpleCredentials("admin", "admin".toCharArray()));
                    try {
                        final Node node = session.getRootNode().addNode(repositoryName);
                        node.setProperty(REPOSITORY_ID_PROPERTY, repositoryId);
                        // Without save, the node and its property are discarded at logout.
                        session.save();
                    } finally {
                        session.logout();
                    }
                }
            } finally {
                repository.shutdown();
            }
            jcrRepositoryInitialized = true;
            System.out.println("JCR repository initialized.");
        } catch (IOException | RepositoryException e) {
            throw new RuntimeException("Cannot initialize the JCR repository", e);
        }
    }
}
