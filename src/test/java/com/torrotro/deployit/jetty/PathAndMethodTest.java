/*
 * Checks that maintenance-mode rules parse from a comma-separated parameter and match a request
 * path and HTTP method.
 */
package com.torrotro.deployit.jetty;

import com.torrotro.deployit.jetty.MaintenanceModeFilter.PathAndMethod;

import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PathAndMethodTest {

    @Test
    public void parsesACommaSeparatedListUnderTheContextRoot() {
        // The blank middle entry is expected to be dropped, leaving two rules, each placed under
        // the "/x/" root.
        final List<PathAndMethod> paths = PathAndMethod.fromRequestParam("/x/", " tasks:POST, ,repo:* ");
        assertEquals(2, paths.size());
        assertTrue(paths.get(0).matches("/x/tasks", "POST"));
        assertFalse(paths.get(0).matches("/x/tasks", "GET"));
        assertFalse(paths.get(0).matches("/y/tasks", "POST"));
        // "*" is expected to match any method.
        assertTrue(paths.get(1).matches("/x/repo/ci", "DELETE"));
        assertTrue(PathAndMethod.fromRequestParam("/x/", null).isEmpty());
    }

    @Test
    public void matchesByPrefixAndNeverForMalformedEntries() {
        // Matching is by prefix, so "/x/tasks2" matches; entries with two colons or none match
        // nothing.
        assertTrue(PathAndMethod.parse("/x/tasks:POST").matches("/x/tasks2", "POST"));
        assertFalse(PathAndMethod.parse("/x/tasks:POST:GET").matches("/x/tasks", "POST"));
        assertFalse(PathAndMethod.parse("/x/tasks").matches("/x/tasks", "POST"));
    }
}
