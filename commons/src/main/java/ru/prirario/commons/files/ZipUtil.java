/*
 * Extracts every entry of a zip archive into a target folder with zip4j, creating the folder first
 * if it is absent.
 */
package ru.prirario.commons.files;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class ZipUtil {
    public static void unzip(Path zipPath, Path targetFolder) throws IOException {
        try {
            ZipFile zipFile = new ZipFile(zipPath.toFile());
            if (!Files.exists(targetFolder)) {
                Files.createDirectories(targetFolder);
            }
            zipFile.extractAll(targetFolder.toString());
        } catch (ZipException ex) {
            // The zip4j exception becomes a java.util.zip.ZipException, which is an IOException,
            // so callers only handle IOException; only the message is kept.
            throw new java.util.zip.ZipException(ex.getMessage());
        }
    }
}
