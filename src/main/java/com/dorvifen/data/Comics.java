package com.dorvifen.data;

/**
 * A comic of the catalog, as the catalog plist gives it and the comices table keeps it. Dates are
 * in milliseconds. Two Comics are equal when their ids are.
 */
public class Comics {

  public enum SupportedOrientation {
    Portrait, Landscape, Both
  }

  public long id;
  public String thumbImage;
  public String largeImage;
  public String title;
  public String description;
  public String iPadFile;
  public String defaultFile;
  public String iPadAutozoomFile;
  public String defaultAutozoomFile;
  public int series;
  public String seriesTitle;
  public SupportedOrientation supportedOrientation;
  public double rating;
  public String price;
  public String publisher;
  public String author;
  public String genre;
  public String url;
  public String language;
  public String pageCount;
  public long dateCreated;
  public long dateModified;
  public boolean isDeleted;
  public boolean isBought;
  public boolean isDownloaded;
  public Group[] groups;
  /** The four extra images, thumbnails and large ones, filled element by element. */
  public String[] imageThumbUrls = new String[4];
  public String[] imageLargeUrls = new String[4];

  @Override
  public boolean equals(Object o) {
    return o instanceof Comics && ((Comics) o).id == id;
  }

  @Override
  public int hashCode() {
    return (int) (id ^ (id >>> 32));
  }
}
