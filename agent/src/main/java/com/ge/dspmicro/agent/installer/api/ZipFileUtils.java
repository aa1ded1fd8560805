package com.ge.dspmicro.agent.installer.api;

import com.ge.dspmicro.agent.AgentResources;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipFileUtils {
	private static Logger _logger = LoggerFactory.getLogger(ZipFileUtils.class);
	private static AgentResources _resources = AgentResources.getInstance();

	/** The signature that starts a zip file: "PK\3\4". */
	private static final int ZIP_SIGNATURE = 0x504B0304;

	/**
	 * Whether the file is a zip archive, by its content.
	 */
	public static boolean isZipFile(File file) {
		if (!file.isFile()) {
			return false;
		}
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			// The first four bytes are read big-endian. A file shorter than four bytes throws
			// EOFException and counts as not a zip, and so does an archive with no entries, which
			// starts with a different signature.
			return in.readInt() == ZIP_SIGNATURE;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Extracts the archive into the folder.
	 * 
	 * @return false when it could not be read or written, or an entry would land outside the folder
	 */
	public static boolean unzip(File zip, Path destination) {
		Path root = destination.toAbsolutePath().normalize();
		try (ZipFile zipFile = new ZipFile(zip)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Normalizing before the check lets startsWith catch names such as "../x" or
				// absolute paths, which resolve outside root.
				Path target = root.resolve(entry.getName()).normalize();
				if (!target.startsWith(root)) {
					_logger.error(_resources.getString("ZipFileUtils.entry.illegal", zip.getName(), entry.getName()));
					// Entries written before the rejected one stay on disk.
					return false;
				}
				if (entry.isDirectory()) {
					Files.createDirectories(target);
				} else {
					// An archive need not list a folder entry before its files, so the parent is
					// created for every file.
					Files.createDirectories(target.getParent());
					try (InputStream in = zipFile.getInputStream(entry)) {
						Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
			return true;
		} catch (IOException e) {
			_logger.error(_resources.getString("ZipFileUtils.unzip.error", zip.getName()), e);
			return false;
		}
	}
}
