/*
 * Checks that asking for the size of a folder that does not exist gives 0 and not an error.
 */
package net.jalsavo.papyrus.basekit;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BKFileManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void folderNotThereHasNoSize() {
        assertEquals(0, BKFileManager.getDirectorySizeAtPath(new File(tmp.getRoot(), "Books/BK_0001").getPath()));
    }
}
