package com.ge.dspmicro.agent.installer.api;

import com.ge.dspmicro.agent.AgentResources;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallerUtils {
	private static Logger _logger = LoggerFactory.getLogger(InstallerUtils.class);
	private static AgentResources _resources = AgentResources.getInstance();

	/**
	 * Deletes the file; a missing one is no error, a failure is only logged.
	 */
	public static void deleteFile(Path path) {
		try {
			Files.deleteIfExists(path);
		} catch (IOException e) {
			_logger.warn(_resources.getString("InstallerUtils.delete.error", path), e);
		}
	}

	/**
	 * Deletes the folder with all it holds; a missing one is no error.
	 */
	public static void deleteDirectory(File directory) {
		// listFiles gives null for a missing folder or a plain file; then only the path itself is
		// deleted.
		File[] children = directory.listFiles();
		if (children != null) {
			for (File child : children) {
				// A link to a folder is deleted as a link, not followed, so nothing outside the
				// tree is removed.
				if (child.isDirectory() && !Files.isSymbolicLink(child.toPath())) {
					deleteDirectory(child);
				} else {
					deleteFile(child.toPath());
				}
			}
		}
		// Runs after the children so the folder is empty; if a child could not be deleted, this
		// delete fails too and is only logged.
		deleteFile(directory.toPath());
	}
}
