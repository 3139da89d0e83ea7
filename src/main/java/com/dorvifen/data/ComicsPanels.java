package com.dorvifen.data;

import android.graphics.Rect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The panels of each page of a comic, read from a panels file: lines "name,left,top,right,bottom"
 * with integer values, one page per distinct name, pages in the order their names first appear.
 */
public class ComicsPanels {

  private final ArrayList<Rect[]> pages;

  private ComicsPanels(ArrayList<Rect[]> pages) {
    this.pages = pages;
  }

  /**
   * A line without five values or with a value that is not an integer throws IOException. The
   * stream is not closed.
   */
  public static ComicsPanels fromStream(InputStream input) throws IOException {
    LinkedHashMap<String, ArrayList<Rect>> byName = new LinkedHashMap<String, ArrayList<Rect>>();
    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
    String line;
    while ((line = reader.readLine()) != null) {
      String[] values = line.split(",");
      if (values.length != 5) throw new IOException("There must be five values in line: " + line);
      ArrayList<Rect> rects = byName.get(values[0]);
      if (rects == null) {
        rects = new ArrayList<Rect>();
        byName.put(values[0], rects);
      }
      try {
        rects.add(new Rect(Integer.parseInt(values[1]), Integer.parseInt(values[2]),
                           Integer.parseInt(values[3]), Integer.parseInt(values[4])));
      } catch (NumberFormatException e) {
        throw new IOException("Invalid number in line: " + line);
      }
    }
    ArrayList<Rect[]> pages = new ArrayList<Rect[]>(byName.size());
    for (ArrayList<Rect> rects : byName.values()) {
      pages.add(rects.toArray(new Rect[rects.size()]));
    }
    return new ComicsPanels(pages);
  }

  public int getPageCount() {
    return pages.size();
  }

  public Rect[] getPanels(int page) {
    return pages.get(page);
  }

  /**
   * The panels in the form fromStream reads, each page named by its number.
   */
  @Override
  public String toString() {
    StringBuilder text = new StringBuilder();
    for (int page = 0; page < pages.size(); page++) {
      for (Rect r : pages.get(page)) {
        text.append(page).append(',').append(r.left).append(',').append(r.top).append(',')
            .append(r.right).append(',').append(r.bottom).append('\n');
      }
    }
    return text.toString();
  }
}
