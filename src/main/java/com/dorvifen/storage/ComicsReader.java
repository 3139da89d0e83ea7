/*
 * Gives the page count of a comic and an input stream for a numbered page.
 */
package com.dorvifen.storage;

import java.io.IOException;
import java.io.InputStream;

/**
 * Read side of a comic archive: callers ask for the page count, then open one page at a time.
 */
public interface ComicsReader {

  int getPageCount();

  InputStream openPageStream(int page) throws IOException;

}
