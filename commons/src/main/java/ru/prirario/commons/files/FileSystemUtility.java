/*
 * Creates a new empty file under a directory, avoiding name clashes by appending increasing
 * numbers. If the directory path is taken by a regular file, it tries "dir1", "dir2" and so on. A
 * clashing file name also gets a numeric suffix after the full name, so "a.txt" becomes "a.txt1".
 */
package ru.prirario.commons.files;

import java.io.File;
import java.io.IOException;

public class FileSystemUtility {
    public static File newFile(String parentDirectoryName, String fileName) throws IOException {
        File myDirectory = new File(parentDirectoryName);
        int suf = 0;
        while(myDirectory.exists() && myDirectory.isFile()) {
            myDirectory = new File(parentDirectoryName + ++suf );
        }
        if(!myDirectory.exists() && !myDirectory.mkdirs()) {
            throw new IOException("Failed to create directory: " + parentDirectoryName);
        }
        File file = new File(myDirectory, fileName);
        suf = 0;
        while (file.exists()) {
            file = new File(myDirectory, fileName + ++suf);
        }
        if(!file.createNewFile()) {
            throw new IOException("Failed to create new File: " + file.getAbsolutePath());
        }
        return file;
    }
}
