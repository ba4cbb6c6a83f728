/*
 * Checks two things. First, TransferPackageImpl must accept and rename exactly the listed old
 * class names and refuse the rest, null included. Second, every script path that
 * BatchJavaScriptHandler reports must be found on the test classpath.
 */
package com.fr.write.batch;

import com.fr.write.batch.js.BatchJavaScriptHandler;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ProvidersTest {

    @Test
    public void transferMapsOldNamesAndScriptPathsExist() {
        TransferPackageImpl transfer = new TransferPackageImpl();
        // Each case pairs an input class name with the name it should become; an empty target
        // means accept must answer false and transfer must give "".
        String[][] cases = {
                {"com.fr.plugin.submitbatch.SubmitMain", "com.fr.plugin.performance.submitbatch.SubmitMain"},
                {"com.fr.plugin.submitbatch.BatchCommit2DBJavaScript", "com.fr.plugin.performance.submitbatch.BatchCommit2DBJavaScript"},
                {"com.fr.plugin.performance.submitbatch.SubmitMain", ""},
                {"com.fr.plugin.submitbatch.Other", ""},
                {null, ""}};
        for (String[] c : cases) {
            // The class name is the assertion message, so a failure names the case; the null case
            // checks that both methods take null without throwing.
            assertEquals(c[0], !c[1].isEmpty(), transfer.accept(c[0]));
            assertEquals(c[0], c[1], transfer.transfer(c[0]));
        }
        String[] paths = new BatchJavaScriptHandler().pathsForFiles();
        assertTrue(paths.length > 0);
        for (String path : paths) {
            // Class.getResource resolves a path without a leading slash against this class's
            // package, com/fr/write/batch, so each path must be absolute to match a root resource.
            assertNotNull(path, getClass().getResource(path));
        }
    }
}
