package com.dorvifen.storage;

import android.util.Log;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes pages as the entries of a new zip, replacing a file that was there.
 */
public class Zip4JComicsWriter implements ComicsWriter {
  private static final String TAG = Zip4JComicsWriter.class.getSimpleName();

  private final ZipFile zipFile;

  public Zip4JComicsWriter(File file) {
    file.delete();
    zipFile = new ZipFile(file);
  }

  @Override
  public void writePage(String fileName, InputStream in) throws IOException {
    ZipParameters parameters = new ZipParameters();
    parameters.setFileNameInZip(fileName);
    zipFile.addStream(in, parameters);
  }

  /**
   * A failure to close is only logged.
   */
  @Override
  public void close() {
    try {
      zipFile.close();
    } catch (IOException e) {
      Log.e(TAG, "error during closing " + zipFile, e);
    }
  }
}
