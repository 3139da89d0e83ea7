package com.dorvifen.storage;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads pages that XorComicsWriter stored: the first size bytes of each page are XORed with the
 * four bytes of the key (most significant first), repeated. Applying it twice gives the bytes back.
 */
public class XorComicsReader implements ComicsReader {

  private final ComicsReader reader;
  private final int key;
  private final int size;

  public XorComicsReader(ComicsReader reader, int key, int size) {
    this.reader = reader;
    this.key = key;
    this.size = size;
  }

  @Override
  public int getPageCount() {
    return reader.getPageCount();
  }

  @Override
  public InputStream openPageStream(int page) throws IOException {
    return new XorInputStream(reader.openPageStream(page), key, size);
  }

  /**
   * XORs the first size bytes of the stream; the position is counted only up to size. skip comes
   * from InputStream, which reads through read(byte[], int, int), so skipped bytes count too; mark
   * is not supported.
   */
  static class XorInputStream extends InputStream {
    private final InputStream in;
    private final int key;
    private final int size;
    private long position;

    XorInputStream(InputStream in, int key, int size) {
      this.in = in;
      this.key = key;
      this.size = size;
    }

    @Override
    public int read() throws IOException {
      int b = in.read();
      if (b != -1 && position < size) b = (b ^ keyByte(position++)) & 0xff;
      return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
      int count = in.read(buffer, offset, length);
      for (int i = 0; i < count && position < size; i++, position++) {
        buffer[offset + i] ^= keyByte(position);
      }
      return count;
    }

    @Override
    public void close() throws IOException {
      in.close();
    }

    private int keyByte(long position) {
      return key >>> (24 - 8 * (int) (position % 4));
    }
  }
}
