/*
 * Checks Config.readProps in three ways. First, absent or blank keys take defaults. Second, values
 * from an override Config beat those in the file. Third, repeated reads leave no file handle open.
 */
package com.appdynamics.util.threadprofiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String props(String text) throws Exception {
		File file = tmp.newFile();
		Files.writeString(file.toPath(), text);
		return file.getPath();
	}

	@Test
	public void missingKeysTakeDefaultsAndLogsGoBesideTheFile() throws Exception {
		// An empty logdir falls back to threadprofiler-logs beside the properties file, ending in
		// a separator; a lone comma yields an empty ignore list, not one empty entry.
		Config config = Config.readProps(props("server=9000\nlogdir=\nignore=,\n"));

		assertFalse(config.enabled);
		assertEquals(2, config.sleep);
		assertEquals(9000, config.serverPort);
		assertTrue(config.ignoreList.isEmpty());
		assertTrue(config.includeList.isEmpty());
		assertEquals(tmp.getRoot() + File.separator + "threadprofiler-logs" + File.separator, config.logDir);
	}

	@Test
	public void overrideWinsButKeepsTheFilesLogDirWhenItHasNone() throws Exception {
		Config override = new Config(Config.readProps(props("enabled=true\ndelay=7\ninclude=worker, pool\n")));
		// With logDir nulled, the file's logdir survives the merge, while the override's enabled,
		// delay and include win.
		override.logDir = null;

		Config config = Config.readProps(props("enabled=false\ndelay=3\nlogdir=/var/tp\nserver=9001\nignore=x\n"), override);

		assertTrue(config.enabled);
		assertEquals(7, config.sleep);
		assertEquals("/var/tp", config.logDir);
		assertEquals(9001, config.serverPort);
		// Include entries come back trimmed, and the override's empty ignore list replaces the
		// file's x; the delay key fills sleep.
		assertEquals(Arrays.asList("worker", "pool"), config.includeList);
		assertTrue(config.ignoreList.isEmpty());
	}

	@Test
	public void readingTheFileLeavesNoHandleOpen() throws Exception {
		String path = props("enabled=true\n");
		for (int i = 0; i < 100; i++) {
			Config.readProps(path);
		}
		// A hundred reads must leave the file closed; isOpen lists /proc/self/fd, so this check
		// needs Linux.
		assertFalse(TestSupport.isOpen(path));
	}
}
