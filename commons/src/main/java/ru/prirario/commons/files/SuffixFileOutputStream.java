package ru.prirario.commons.files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Wrapper FileOutputStream класс, добавляющий к имени файла постфикс PARTIAL_SUFFIX.
 *
 * close() обрабатывает файл в соответствии со случаем:
 * 1) успешное закрытие:          файл переименовывается в ${имя_файла}
 * 2) исключение при закрытии:    файл ${имя_файла}.part удаляется
 */
public class SuffixFileOutputStream extends FileOutputStream {
    /**
     * The suffix marks an unfinished file. The target name appears only after close() succeeds, so
     * readers of the final name never see a half-written file.
     */
    private static final String PARTIAL_SUFFIX = ".part";
    /**
     * Final file name without the suffix. close() builds both the temporary and the target path
     * from it.
     */
    private final String path;

    /**
     * Creates a file output stream to write to the file with the specified name
     * followed by {@code PARTIAL_SUFFIX}.
     *
     * @param name the system-dependent filename
     * @throws FileNotFoundException if the file exists but is a directory
     *                               rather than a regular file, does not exist but cannot
     *                               be created, or cannot be opened for any other reason.
     */
    public SuffixFileOutputStream(String name) throws FileNotFoundException {
        // Bytes go to name + ".part", e.g. "report.csv" is written as "report.csv.part".
        super(name + PARTIAL_SUFFIX);
        path = name;
    }

    /**
     * Creates a file output stream to write to the file with the
     * specified name followed by {@code PARTIAL_SUFFIX}.  If the second argument is {@code true}, then
     * bytes will be written to the end of the file rather than the beginning.
     *
     * @param name   the system-dependent file name
     * @param append if {@code true}, then bytes will be written
     *               to the end of the file rather than the beginning
     * @throws FileNotFoundException if the file exists but is a directory
     *                               rather than a regular file, does not exist but cannot
     *                               be created, or cannot be opened for any other reason
     */
    public SuffixFileOutputStream(String name, boolean append) throws FileNotFoundException {
        // With append true, writing continues an existing .part file, not the file under the final
        // name.
        super(name + PARTIAL_SUFFIX, append);
        path = name;
    }

    /**
     * Creates a file output stream to write to the file represented by
     * the path of the specified {@code File} object followed by {@code PARTIAL_SUFFIX}.
     *
     * @param file the file to be opened for writing.
     * @throws FileNotFoundException if the file exists but is a directory
     *                               rather than a regular file, does not exist but cannot
     *                               be created, or cannot be opened for any other reason
     * @see File#getPath()
     */
    public SuffixFileOutputStream(File file) throws FileNotFoundException {
        super(new File(file.getPath() + PARTIAL_SUFFIX));
        path = file.getPath();
    }

    /**
     * Creates a file output stream to write to the file represented by
     * the path of the specified {@code File} object followed by {@code PARTIAL_SUFFIX}.
     * If the second argument is {@code true}, then bytes will be written to the end of the file
     * rather than the beginning.
     *
     * @param file   the file to be opened for writing.
     * @param append if {@code true}, then bytes will be written
     *               to the end of the file rather than the beginning
     * @throws FileNotFoundException if the file exists but is a directory
     *                               rather than a regular file, does not exist but cannot
     *                               be created, or cannot be opened for any other reason
     * @see File#getPath()
     */
    public SuffixFileOutputStream(File file, boolean append) throws FileNotFoundException {
        super(new File(file.getPath() + PARTIAL_SUFFIX), append);
        path = file.getPath();
    }

    @Override
    public void close() throws IOException {
        try {
            // The stream is closed before the move so that all bytes are written and the handle is
            // released.
            super.close();
            // REPLACE_EXISTING overwrites any file already at the final name. A second close()
            // ends up here with the .part file already moved, so the move throws.
            Files.move(Paths.get(path + PARTIAL_SUFFIX), Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            try {
                // On any IOException the partial file is removed. Failures of the delete are
                // swallowed so that the first exception is the one the caller sees.
                Files.delete(Paths.get(path + PARTIAL_SUFFIX));
            } catch (Exception ex) {
                // ignore
            }
            throw e;
        }
    }
}
