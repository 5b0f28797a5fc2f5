/*
 * Checks three file helpers inside a JUnit temporary folder. FileSystemUtility.newFile must create
 * a file and append a number when the name is taken. SuffixFileOutputStream must write to a
 * ".part" file that becomes the target on close. ZipUtil.unzip must extract nested entries under a
 * target directory.
 */
package ru.prirario.commons.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void newFileAddsSuffixOnNameClash() throws Exception {
        // The "out" directory does not exist yet, so newFile is expected to create it.
        String dir = new File(folder.getRoot(), "out").getPath();
        File first = FileSystemUtility.newFile(dir, "report.txt");
        File second = FileSystemUtility.newFile(dir, "report.txt");
        assertEquals("report.txt", first.getName());
        // The number goes after the full name, extension included: "report.txt" becomes
        // "report.txt1", not "report1.txt".
        assertEquals("report.txt1", second.getName());
        assertTrue(second.exists());
    }

    @Test
    public void suffixStreamRenamesPartOnClose() throws Exception {
        File target = new File(folder.getRoot(), "data.bin");
        File part = new File(folder.getRoot(), "data.bin.part");
        try (SuffixFileOutputStream out = new SuffixFileOutputStream(target)) {
            out.write(new byte[]{1, 2, 3});
            // While the stream is open only the ".part" file exists, so the target never appears
            // half-written.
            assertTrue(part.exists());
            assertFalse(target.exists());
        }
        assertFalse(part.exists());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(target.toPath()));

        // The second round uses the String-path constructor over an existing target. The target
        // then holds only the new bytes, so its old content is replaced, not appended to.
        try (SuffixFileOutputStream out = new SuffixFileOutputStream(target.getPath())) {
            out.write(new byte[]{4, 5});
        }
        assertFalse(part.exists());
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void unzipsArchive() throws Exception {
        File zip = folder.newFile("archive.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("dir/hello.txt"));
            out.write("hello".getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        Path target = folder.getRoot().toPath().resolve("unpacked");
        ZipUtil.unzip(zip.toPath(), target);
        // The entry path "dir/hello.txt" is expected to create the "dir" subdirectory under the
        // target.
        assertEquals("hello", new String(Files.readAllBytes(target.resolve("dir/hello.txt")), StandardCharsets.UTF_8));
    }
}
