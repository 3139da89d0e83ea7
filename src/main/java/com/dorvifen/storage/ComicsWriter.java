/*
 * Accepts pages by file name with their contents as streams, and closes when writing ends.
 */
package com.dorvifen.storage;

import java.io.IOException;
import java.io.InputStream;

/**
 * Write side of a comic archive: pages are written one at a time, then close finishes.
 */
public interface ComicsWriter {

  void close();

  void writePage(String fileName, InputStream in) throws IOException;

}
