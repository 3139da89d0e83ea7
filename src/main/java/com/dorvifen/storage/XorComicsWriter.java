package com.dorvifen.storage;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stores pages for XorComicsReader: each page's first size bytes are XORed with the key on the
 * way to the wrapped writer.
 */
public class XorComicsWriter implements ComicsWriter {

  private final ComicsWriter writer;
  private final int key;
  private final int size;

  public XorComicsWriter(ComicsWriter writer, int key, int size) {
    this.writer = writer;
    this.key = key;
    this.size = size;
  }

  @Override
  public void writePage(String fileName, InputStream in) throws IOException {
    writer.writePage(fileName, new XorComicsReader.XorInputStream(in, key, size));
  }

  @Override
  public void close() {
    writer.close();
  }
}
