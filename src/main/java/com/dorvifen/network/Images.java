/*
 * Builds book image addresses and loads images as Android bitmaps, choosing for each request
 * between a local cache and the server. Each public getter first asks Cache whether the image is
 * stored under a key made of "/", a sub-path and the filename. It then either reads the image from
 * Cache or downloads it from BASE_URL plus the same sub-path and filename. Main images use fixed
 * thumb or enlarge sub-paths, while additional images pick one of four sub-paths by number.
 */
package com.dorvifen.network;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Images {

    /**
     * Used only when isCachedMainThumb is false; the address is BASE_URL + "media/book/thumb/" +
     * the filename, the same string getMainThumbUrl returns.
     */
    private static Bitmap getMainThumbFromNetwork(Context context, String thumbImageFilename) throws IOException {
        String link = NetworkConsts.BASE_URL + NetworkConsts.COMIX_9_MAIN_THUMBNAIL_IMAGE_URL + thumbImageFilename;
        return Cache.getBitmapFromNetwork(context, link);
    }

    private static Bitmap getMainEnlargeFromNetwork(Context context, String thumbImageFilename) throws IOException {
        String link = NetworkConsts.BASE_URL + NetworkConsts.MAIN_LARGE_IMAGE_URL + thumbImageFilename;
        return Cache.getBitmapFromNetwork(context, link);
    }

    /**
     * Synchronized on Images.class like getThumb, which calls it while already holding that lock;
     * Java locks are reentrant, so the nested call does not block.
     */
    private synchronized static Bitmap getThumbFromCache(Context context,int numberOfThumb,String filename) throws FileNotFoundException{
        String fullFilename = getURLByNumberOfThumb(numberOfThumb)+filename;

        return Cache.getBitmapFromCache(context,fullFilename);
    }

    private static Bitmap getEnlargeFromCache(Context context,int numberOfImage,String filename) throws FileNotFoundException{
        String fullFilename = getURLByNumberOfEnlarge(numberOfImage) + filename;
        return Cache.getBitmapFromCache(context,fullFilename);
    }

    /**
     * Reads under the same "/"-prefixed key that isCachedMainThumb checks; a file gone after that
     * check surfaces as FileNotFoundException, which getMainThumb passes on as an IOException.
     */
    private static Bitmap getMainThumbFromCache(Context context,String thumbImageFilename) throws FileNotFoundException {
        String fullFilename = "/" + NetworkConsts.COMIX_9_MAIN_THUMBNAIL_IMAGE_URL + thumbImageFilename;
        return Cache.getBitmapFromCache(context, fullFilename);
    }

    private static Bitmap getMainEnlargeFromCache(Context context, String thumbImageFilename) throws FileNotFoundException {
        String fullFilename = "/" + NetworkConsts.MAIN_LARGE_IMAGE_URL + thumbImageFilename;
        return Cache.getBitmapFromCache(context, fullFilename);
    }

    /**
     * Holds the class lock for the whole download, so every other synchronized call in Images
     * waits until this fetch returns.
     */
    private synchronized static Bitmap getThumbFromNetwork(Context context,int numberOfThumb,String filename) throws IOException{
        String URL = getURLByNumberOfThumb(numberOfThumb);

        return Cache.getBitmapFromNetwork(context,NetworkConsts.BASE_URL+URL+filename);
    }

    private synchronized static Bitmap getEnlargeFromNetwork(Context context,int numberOfImage,String filename) throws IOException{
        String URL = getURLByNumberOfEnlarge(numberOfImage);

        return Cache.getBitmapFromNetwork(context,NetworkConsts.BASE_URL+URL+filename);
    }

    /**
     * Builds the address without loading anything; for "x.jpg" it yields BASE_URL +
     * "media/book/thumb/x.jpg".
     */
    public static String getMainThumbUrl(String imageName){
        return NetworkConsts.BASE_URL + NetworkConsts.COMIX_9_MAIN_THUMBNAIL_IMAGE_URL + imageName;
    }

    public static String getLargeMainThumbUrl(String imageName){
        return NetworkConsts.BASE_URL + NetworkConsts.MAIN_LARGE_IMAGE_URL + imageName;
    }

    /**
     * For 2 and "x.jpg" the result is BASE_URL + "media/book/additional2/thumb/x.jpg"; numbers
     * outside 1 to 4 get a null sub-path, which string concatenation writes as the text "null".
     */
    public static String getThumbUrl(int numberOfImage,String imageName){
        String url = getURLByNumberOfThumb(numberOfImage);

        return NetworkConsts.BASE_URL+url+imageName;
    }

    public static String getLargeThumbUrl(int numberOfImage,String imageName){
        String url = getURLByNumberOfEnlarge(numberOfImage);

        return NetworkConsts.BASE_URL+url+imageName;
    }

    /**
     * Maps 1 to 4 onto the four additional enlarge sub-paths; any other number, including 0 or
     * negatives, returns null.
     */
    public static String getURLByNumberOfEnlarge(int numberOfImage){
        String URL = null;

        if(numberOfImage == 1){
            URL = NetworkConsts.ADDITIONAL_LARGE1_IMAGE_URL;
        }
        else if(numberOfImage == 2){
            URL = NetworkConsts.ADDITIONAL_LARGE2_IMAGE_URL;
        }
        else if(numberOfImage == 3){
            URL = NetworkConsts.ADDITIONAL_LARGE3_IMAGE_URL;
        }
        else if(numberOfImage == 4){
            URL = NetworkConsts.ADDITIONAL_LARGE4_IMAGE_URL;
        }

        return URL;
    }

    /**
     * Thumbnail counterpart of getURLByNumberOfEnlarge, with the same 1 to 4 range and null for
     * other numbers.
     */
    private static String getURLByNumberOfThumb(int numberOfThumb){
        String URL = null;

        if(numberOfThumb == 1){
            URL = NetworkConsts.ADDITIONAL1_THUMBNAIL_IMAGE_URL;
        }
        else if(numberOfThumb == 2){
            URL = NetworkConsts.ADDITIONAL2_THUMBNAIL_IMAGE_URL;
        }
        else if(numberOfThumb == 3){
            URL = NetworkConsts.ADDITIONAL3_THUMBNAIL_IMAGE_URL;
        }
        else if(numberOfThumb == 4){
            URL = NetworkConsts.ADDITIONAL4_THUMBNAIL_IMAGE_URL;
        }

        return URL;
    }

    /**
     * For thumb 1 and "x.jpg" the key checked is "/media/book/additional1/thumb/x.jpg".
     */
    private static boolean isThumbCached(Context context,int numberOfThumb,String filename){
        String fullFilename = "/"+getURLByNumberOfThumb(numberOfThumb)+filename;

        return Cache.isCached(context,fullFilename);
    }

    private static boolean isEnlargeCached(Context context,int numberOfEnlarge,String filename){
        String fullFilename = "/"+getURLByNumberOfEnlarge(numberOfEnlarge)+filename;

        return Cache.isCached(context,fullFilename);
    }

    private static boolean isCachedMainThumb(Context context, String thumbImageFilename) {
        String fullFilename = "/" + NetworkConsts.COMIX_9_MAIN_THUMBNAIL_IMAGE_URL + thumbImageFilename;

        return Cache.isCached(context, fullFilename);
    }
    private static boolean isCachedMainEnlarge(Context context, String thumbImageFilename) {
        String fullFilename = "/" + NetworkConsts.MAIN_LARGE_IMAGE_URL + thumbImageFilename;

        return Cache.isCached(context, fullFilename);
    }

    /**
     * Synchronized, so the cache check and the read or download that follows run as one step; two
     * callers cannot fetch a thumbnail at the same time.
     */
    synchronized public static Bitmap getThumb(Context context, int numberOfThumb, String filename) throws IOException {
        return isThumbCached(context, numberOfThumb, filename)  ?
               getThumbFromCache(context, numberOfThumb, filename)  :
               getThumbFromNetwork(context, numberOfThumb, filename);
    }

    synchronized public static Bitmap getEnlarge(Context context, int numberOfImage, String filename) throws IOException{
        return isEnlargeCached(context, numberOfImage, filename)  ?
               getEnlargeFromCache(context, numberOfImage, filename)  :
               getEnlargeFromNetwork(context, numberOfImage, filename);
    }

    /**
     * Not synchronized, unlike getThumb and getEnlarge, so concurrent calls may each miss the
     * cache and each download the same main thumbnail.
     */
    public static Bitmap getMainThumb(Context context, String thumbImage) throws IOException{
        return isCachedMainThumb(context, thumbImage)  ?
               getMainThumbFromCache(context, thumbImage)  :
               getMainThumbFromNetwork(context, thumbImage);
    }

    public static Bitmap getMainEnlarge(Context context, String thumbImage) throws  IOException{
        return isCachedMainEnlarge(context, thumbImage)  ?
               getMainEnlargeFromCache(context, thumbImage)  :
               getMainEnlargeFromNetwork(context, thumbImage);

    }
}
