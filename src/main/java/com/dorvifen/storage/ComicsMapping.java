/*
 * Reads comic records from an Android Cursor. It looks up each column's position once, in the
 * constructor, and every getter then reads that column from whatever row the cursor is on at the
 * time of the call. Each field has two accessors. The strict one throws IllegalStateException when
 * getColumnIndex gave -1. The lenient one returns the caller's default instead. getComics builds a
 * whole Comics from the current row, mixing both kinds. The class never moves or closes the
 * cursor, so the caller must position it on a row first.
 */
package com.dorvifen.storage;

import android.database.Cursor;

import com.dorvifen.data.Comics;

public class ComicsMapping {

  /**
   * Message for the IllegalStateException that the strict accessors throw when a column is absent
   * from the cursor.
   */
  private final static String COLUMN_NOT_FOUND = "No such column in cursor";

  /**
   * Shared with the caller, who owns its position and its closing; all reads follow the caller's
   * moves.
   */
  private final Cursor cursor;

  /**
   * Column positions, each -1 when the cursor's projection lacks that column. Because they are
   * resolved once, the same mapping can read many rows without looking up names again.
   */
  private final int thumbImageIndex;
  private final int largeImageIndex;
  private final int titleIndex;
  private final int descriptionIndex;
  private final int iPadFileIndex;
  private final int defaultFileIndex;
  private final int iPadAutozoomFileIndex;
  private final int defaultAutozoomFileIndex;
  private final int seriesTitleIndex;
  private final int ratingIndex;
  private final int priceIndex;
  private final int publisherIndex;
  private final int authorIndex;
  private final int genreIndex;
  private final int urlIndex;
  private final int languageIndex;
  private final int pageCountIndex;
  private final int idIndex;
  private final int identifierIndex;
  private final int dateModifiedIndex;
  private final int isDeletedIndex;
  private final int seriesIndex;
  private final int imageLargeUrl1Index;
  private final int imageLargeUrl2Index;
  private final int imageLargeUrl3Index;
  private final int imageLargeUrl4Index;
  private final int imageThumbUrl1Index;
  private final int imageThumbUrl2Index;
  private final int imageThumbUrl3Index;
  private final int imageThumbUrl4Index;
  private final int supportedOrientationIndex;
  private final int isBoughtIndex;
  private final int isDownloadedIndex;



  /**
   * Construction never fails on a narrow projection, since getColumnIndex returns -1 for unknown
   * names. A missing column only surfaces later, when a strict accessor for it is called. No row
   * needs to be selected yet.
   */
  public ComicsMapping(Cursor cursor) {
    this.cursor = cursor;

    
    idIndex = cursor.getColumnIndex(ComicesTable.Columns._ID.getName());
    identifierIndex = cursor.getColumnIndex(ComicesTable.Columns.IDENTIFIER.getName());
    thumbImageIndex = cursor.getColumnIndex(ComicesTable.Columns.THUMB_IMAGE.getName());
    largeImageIndex = cursor.getColumnIndex(ComicesTable.Columns.LARGE_IMAGE.getName());
    titleIndex = cursor.getColumnIndex(ComicesTable.Columns.TITLE.getName());
    descriptionIndex = cursor.getColumnIndex(ComicesTable.Columns.DESCRIPTION.getName());
    iPadFileIndex = cursor.getColumnIndex(ComicesTable.Columns.IPAD_FILE.getName());
    defaultFileIndex = cursor.getColumnIndex(ComicesTable.Columns.DEFAULT_FILE.getName());
    iPadAutozoomFileIndex = cursor.getColumnIndex(ComicesTable.Columns.IPAD_AUTOZOOM_FILE.getName());
    defaultAutozoomFileIndex = cursor.getColumnIndex(ComicesTable.Columns.DEFAULT_AUTOZOOM_FILE.getName());
    seriesTitleIndex = cursor.getColumnIndex(ComicesTable.Columns.SERIES_TITLE.getName());
    ratingIndex = cursor.getColumnIndex(ComicesTable.Columns.RATING.getName());
    priceIndex = cursor.getColumnIndex(ComicesTable.Columns.PRICE.getName());
    publisherIndex = cursor.getColumnIndex(ComicesTable.Columns.PUBLISHER.getName());
    authorIndex = cursor.getColumnIndex(ComicesTable.Columns.AUTHOR.getName());
    genreIndex = cursor.getColumnIndex(ComicesTable.Columns.GENRE.getName());
    urlIndex = cursor.getColumnIndex(ComicesTable.Columns.URL.getName());
    languageIndex = cursor.getColumnIndex(ComicesTable.Columns.LANGUAGE.getName());
    pageCountIndex = cursor.getColumnIndex(ComicesTable.Columns.PAGE_COUNT.getName());
    dateModifiedIndex = cursor.getColumnIndex(ComicesTable.Columns.DATE_MODIFIED.getName());
    isDeletedIndex = cursor.getColumnIndex(ComicesTable.Columns.IS_DELETED.getName());
    seriesIndex = cursor.getColumnIndex(ComicesTable.Columns.SERIES.getName());
    imageLargeUrl1Index = cursor.getColumnIndex(ComicesTable.Columns.IMAGE_LARGE_URL1.getName());
    imageLargeUrl2Index = cursor.getColumnIndex(ComicesTable.Columns.IMAGE_LARGE_URL2.getName());
    imageLargeUrl3Index = cursor.getColumnIndex(ComicesTable.Columns.IMAGE_LARGE_URL3.getName());
    imageLargeUrl4Index = cursor.getColumnIndex(ComicesTable.Columns.IMAGE_LARGE_URL4.getName());
    imageThumbUrl1Index = cursor.getColumnIndex(ComicesTable.Columns.IMAGE_THUMB_URL1.getName());
    imageThumbUrl2Index = cursor.getColumnIndex(ComicesTable.Columns.IMAGE_THUMB_URL2.getName());
    imageThumbUrl3Index = cursor.getColumnIndex(ComicesTable.Columns.IMAGE_THUMB_URL3.getName());
    imageThumbUrl4Index = cursor.getColumnIndex(ComicesTable.Columns.IMAGE_THUMB_URL4.getName());
    supportedOrientationIndex = cursor.getColumnIndex(ComicesTable.Columns.SUPPORTED_ORIENTATION.getName());
    isBoughtIndex = cursor.getColumnIndex(ComicesTable.Columns.IS_BOUGHT.getName());
    isDownloadedIndex = cursor.getColumnIndex(ComicesTable.Columns.IS_DOWNLOADED.getName());
  }

  /**
   * Strict id read: throws when the cursor has no _ID column, otherwise returns the id of the
   * current row.
   */
  public long getId() {
    if (idIndex == -1) throw new IllegalStateException(COLUMN_NOT_FOUND);
    return cursor.getLong(idIndex);
  }

  /**
   * Example: on a cursor without _ID, getId(7) returns 7 and never touches the row.
   */
  public long getId(long defaultId) {
    return idIndex != -1 ? cursor.getLong(idIndex) : defaultId;
  }

  public String getIdentifier() {
      return getString(identifierIndex);
  }
  
  public String getIdentifier(String defaultValue) {
      return getString(identifierIndex, defaultValue);
  }
  
  public String getThumbImage() {
    return getString(thumbImageIndex);
  }

  public String getThumbImage(String defaultValue) {
    return getString(thumbImageIndex, defaultValue);
  }

  public String getLargeImage() {
    return getString(largeImageIndex);
  }

  public String getLargeImage(String defaultValue) {
    return getString(largeImageIndex, defaultValue);
  }

  public String getTitle() {
    return getString(titleIndex);
  }

  public String getTitle(String defaultValue) {
    return getString(titleIndex, defaultValue);
  }

  public String getDescription() {
    return getString(descriptionIndex);
  }

  public String getDescription(String defaultValue) {
    return getString(descriptionIndex, defaultValue);
  }

  public String getIPadFile() {
    return getString(iPadFileIndex);
  }

  public String getIPadFile(String defaultValue) {
    return getString(iPadFileIndex, defaultValue);
  }

  public String getDefaultFile() {
    return getString(defaultFileIndex);
  }

  public String getDefaultFile(String defaultValue) {
    return getString(defaultFileIndex, defaultValue);
  }

  public String getIPadAutozoomFile() {
    return getString(iPadAutozoomFileIndex);
  }

  public String getIPadAutozoomFile(String defaultValue) {
    return getString(iPadAutozoomFileIndex, defaultValue);
  }

  public String getDefaultAutozoomFile() {
    return getString(defaultAutozoomFileIndex);
  }

  public String getDefaultAutozoomFile(String defaultValue) {
    return getString(defaultAutozoomFileIndex, defaultValue);
  }

  public String getSeriesTitle() {
    return getString(seriesTitleIndex);
  }

  public String getSeriesTitle(String defaultValue) {
    return getString(seriesTitleIndex, defaultValue);
  }

  /**
   * The rating column is read as a double and has no String form.
   */
  public double getRating() {
    if (ratingIndex == -1) throw new IllegalStateException(COLUMN_NOT_FOUND);
    return cursor.getDouble(ratingIndex);
  }
  public double getRating(double defaultValue) {
    return ratingIndex != -1 ? cursor.getDouble(ratingIndex) : defaultValue;
  }

  public String getPrice() {
    return getString(priceIndex);
  }

  public String getPrice(String defaultValue) {
    return getString(priceIndex, defaultValue);
  }

  public String getPublisher() {
    return getString(publisherIndex);
  }

  public String getPublisher(String defaultValue) {
    return getString(publisherIndex, defaultValue);
  }

  public String getAuthor() {
    return getString(authorIndex);
  }

  public String getAuthor(String defaultValue) {
    return getString(authorIndex, defaultValue);
  }

  public String getGenre() {
    return getString(genreIndex);
  }

  public String getGenre(String defaultValue) {
    return getString(genreIndex, defaultValue);
  }

  public String getUrl() {
    return getString(urlIndex);
  }

  public String getUrl(String defaultValue) {
    return getString(urlIndex, defaultValue);
  }

  public String getLanguage() {
    return getString(languageIndex);
  }

  public String getLanguage(String defaultValue) {
    return getString(languageIndex, defaultValue);
  }

  /**
   * Page count is read as text, not as a number.
   */
  public String getPageCount() {
    return getString(pageCountIndex);
  }

  public String getPageCount(String defaultValue) {
    return getString(pageCountIndex, defaultValue);
  }

  /**
   * The timestamp is read as a long. getComics uses the lenient form with the current time as its
   * fallback.
   */
  public long getDateModified() {
    if (dateModifiedIndex == -1) throw new IllegalStateException(COLUMN_NOT_FOUND);
    return cursor.getLong(dateModifiedIndex);
  }

  public long getDateModified(long defaultValue) {
    return dateModifiedIndex != -1 ? cursor.getLong(dateModifiedIndex) : defaultValue;
  }
  
  /**
   * Stored as an integer: zero reads false and any other value reads true, so 1 or 2 both give
   * true.
   */
  public boolean isDeleted() {
    return getBoolean(isDeletedIndex);
  }

  public boolean isDeleted(boolean defaultValue) {
    return getBoolean(isDeletedIndex, defaultValue);
  }

  /**
   * Series number is read as an int. getComics falls back to -1 when the column is missing.
   */
  public int getSeries() {
    if (seriesIndex == -1) throw new IllegalStateException(COLUMN_NOT_FOUND);
    return cursor.getInt(seriesIndex);
  }

  public int getSeries(int defaultValue) {
    return seriesIndex != -1 ? cursor.getInt(seriesIndex) : defaultValue;
  }

  /**
   * All four large-image columns must exist, or this throws before reading any of them. The array
   * always has four entries, in column order 1 to 4.
   */
  public String[] getImageLargeUrls() {
    if (imageLargeUrl1Index == -1 || imageLargeUrl2Index == -1 ||
        imageLargeUrl3Index == -1 || imageLargeUrl4Index == -1) 
      throw new IllegalStateException(COLUMN_NOT_FOUND);
    return new String[] { getString(imageLargeUrl1Index),
                          getString(imageLargeUrl2Index),
                          getString(imageLargeUrl3Index),
                          getString(imageLargeUrl4Index) };
  }

  /**
   * Same rule as the large URLs: all four thumbnail columns are required and the result always has
   * four slots.
   */
  public String[] getImageThumbUrls() {
    if (imageThumbUrl1Index == -1 || imageThumbUrl2Index == -1 ||
        imageThumbUrl3Index == -1 || imageThumbUrl4Index == -1) 
      throw new IllegalStateException(COLUMN_NOT_FOUND);
    return new String[] { getString(imageThumbUrl1Index),
                          getString(imageThumbUrl2Index),
                          getString(imageThumbUrl3Index),
                          getString(imageThumbUrl4Index) };
  }

  /**
   * Besides the missing-column check, valueOf throws IllegalArgumentException unless the stored
   * text exactly matches a SupportedOrientation constant name.
   */
  public Comics.SupportedOrientation getSupportedOrientation() {
    return Comics.SupportedOrientation.valueOf(getString(supportedOrientationIndex));
  }

  /**
   * The default only covers a missing column. When the column exists, its stored text still goes
   * through valueOf.
   */
  public Comics.SupportedOrientation getSupportedOrientation(Comics.SupportedOrientation defaultValue) {
    return supportedOrientationIndex != -1 ? Comics.SupportedOrientation.valueOf(cursor.getString(supportedOrientationIndex)) :
      defaultValue;
  }

  public boolean isBought() {
    return getBoolean(isBoughtIndex);
  }

  public boolean isBought(boolean defaultValue) {
    return getBoolean(isBoughtIndex, defaultValue);
  }

  public boolean isDownloaded() {
    return getBoolean(isDownloadedIndex);
  }

  public boolean isDownloaded(boolean defaultValue) {
    return getBoolean(isDownloadedIndex, defaultValue);
  }


  /**
   * id and both URL arrays use strict reads, so the cursor must include _ID and all eight image
   * URL columns or this throws. Every other field falls back to a default: null strings, rating 0,
   * series -1, orientation Both and false flags. The identifier column is not copied into the
   * result.
   */
  public Comics getComics() {
    Comics comices = new Comics();
    comices.id = getId();
    comices.thumbImage = getThumbImage(null);
    comices.largeImage = getLargeImage(null);
    comices.title = getTitle(null);
    comices.description = getDescription(null);
    comices.iPadFile = getIPadFile(null);
    comices.defaultFile = getDefaultFile(null);
    comices.iPadAutozoomFile = getIPadAutozoomFile(null);
    comices.defaultAutozoomFile = getDefaultAutozoomFile(null);
    comices.seriesTitle = getSeriesTitle(null);
    comices.rating = getRating(0);
    comices.price = getPrice(null);
    comices.publisher = getPublisher(null);
    comices.author = getAuthor(null);
    comices.genre = getGenre(null);
    comices.url = getUrl(null);
    comices.language = getLanguage(null);
    comices.pageCount = getPageCount(null);
    // Without a date column, each call stamps the time of that call, so two reads of the same row
    // can differ.
    comices.dateModified = getDateModified(System.currentTimeMillis());
    comices.isDeleted = isDeleted(false);
    comices.series = getSeries(-1);
    comices.imageLargeUrls = getImageLargeUrls();
    comices.imageThumbUrls = getImageThumbUrls();
    comices.supportedOrientation = getSupportedOrientation(Comics.SupportedOrientation.Both);
    comices.isBought = isBought(false);
    comices.isDownloaded = isDownloaded(false);
    return comices;
  }

  /**
   * Shared by the strict String accessors: checks for -1 first, then reads the current row.
   */
  private String getString(int index) {
    if (index == -1) throw new IllegalStateException(COLUMN_NOT_FOUND);
    return cursor.getString(index);
  }

  /**
   * Used by the lenient String accessors: returns the default only when the column index is -1.
   */
  private String getString(int index, String defaultValue) {
    return index != -1 ? cursor.getString(index) : defaultValue;
  }

  /**
   * Flags are read as a long and compared with zero, the same rule as the lenient form below.
   */
  private boolean getBoolean(int index) {
    if (index == -1) throw new IllegalStateException(COLUMN_NOT_FOUND);
    return cursor.getLong(index) != 0;
  }

  private boolean getBoolean(int index, boolean defaulValue) {
    return index != -1 ? cursor.getLong(index) != 0 : defaulValue; 
  }
}
