package com.dorvifen.storage;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Reads the image files of a zip as pages, in the order of their names inside the zip.
 */
public class Zip4JComicsReader implements ComicsReader {

  private final ZipFile zipFile;
  private final ArrayList<FileHeader> pages = new ArrayList<FileHeader>();

  /**
   * A missing file throws FileNotFoundException and a file that is not a zip throws ZipException,
   * an IOException.
   */
  public Zip4JComicsReader(File file) throws IOException {
    // zip4j reads a missing file as an empty zip.
    if (!file.exists()) throw new FileNotFoundException(file.getPath());
    zipFile = new ZipFile(file);
    for (FileHeader header : zipFile.getFileHeaders()) {
      if (!header.isDirectory() && header.getFileName().toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp)")) {
        pages.add(header);
      }
    }
    Collections.sort(pages, new Comparator<FileHeader>() {
      @Override
      public int compare(FileHeader a, FileHeader b) {
        return a.getFileName().compareTo(b.getFileName());
      }
    });
  }

  @Override
  public int getPageCount() {
    return pages.size();
  }

  /**
   * The page's name inside the zip, with its folders if it has any.
   */
  public String getFileName(int page) {
    return pages.get(page).getFileName();
  }

  @Override
  public InputStream openPageStream(int page) throws IOException {
    return zipFile.getInputStream(pages.get(page));
  }
}
