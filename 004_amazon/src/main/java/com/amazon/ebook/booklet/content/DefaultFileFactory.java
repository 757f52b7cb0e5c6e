/*
 * Supplies the Log.FileSystem file operations by opening plain java.io streams and random-access
 * files directly from the given file name, with one fixed size limit and write check for every
 * file.
 */
package com.amazon.ebook.booklet.content;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DefaultFileFactory implements Log.FileSystem {

  public long getMaxFileSize(String filename) {
    // 1024 * 1024 * 1024 is 1073741824 bytes (2^30), which still fits in an int, and it is
    // returned whatever the file name.
    return 1024 * 1024 * 1024;
  }

  public FileInputStream openInputStream(String filename)
    throws IOException {
    return new FileInputStream(filename);
  }

  public FileOutputStream openOutputStream(String filename)
    throws IOException {
    return new FileOutputStream(filename);
  }

  public RandomAccessFile openRandomAccess(String filename, String mode)
    throws IOException {
    return new RandomAccessFile(filename, mode);
  }

  public boolean canWrite(String file) {
    return true;
  }
}
