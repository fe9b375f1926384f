/*
 * Holds one feed's state in a single instance shared by the whole process: parallel string arrays
 * for the items' ids, titles, links, dates, descriptions and picture URLs, three int positions,
 * the blog title, and a cache of downloaded bitmaps keyed by image URL. The array setters store
 * the array object they are given and the getters return that same object, so a change made
 * through one caller's reference is seen by every other user.
 */
package com.lorrolor;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class FeedAccount {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no locking
     * of its own.
     */
    private static FeedAccount ourInstance = new FeedAccount();

    public static FeedAccount getInstance() {
        return ourInstance;
    }

    private String[] itemIDArray;
    private String[] titleArray;
    private String[] linkArray;
    private String[] dateArray;
    private String[] descriptionArray;
    private String[] picArray;
    private int selectionIndex;
    private int currentIndex;
    private int itemInView;
    private String blogTitle;
    private final Map<String, Bitmap> imageCache = new HashMap<String, Bitmap>();

    public String[] getItemIDArray() {
        return itemIDArray;
    }

    public void setItemIDArray(String[] itemIDArray) {
        this.itemIDArray = itemIDArray;
    }

    public String[] getTitleArray() {
        return titleArray;
    }

    public void setTitleArray(String[] titleArray) {
        this.titleArray = titleArray;
    }

    public String[] getLinkArray() {
        return linkArray;
    }

    public void setLinkArray(String[] linkArray) {
        this.linkArray = linkArray;
    }

    public String[] getDateArray() {
        return dateArray;
    }

    public void setDateArray(String[] dateArray) {
        this.dateArray = dateArray;
    }

    public String[] getDescriptionArray() {
        return descriptionArray;
    }

    public void setDescriptionArray(String[] descriptionArray) {
        this.descriptionArray = descriptionArray;
    }

    public String[] getPicArray() {
        return picArray;
    }

    public void setPicArray(String[] picArray) {
        this.picArray = picArray;
    }

    public int getSelectionIndex() {
        return selectionIndex;
    }

    public void setSelectionIndex(int selectionIndex) {
        this.selectionIndex = selectionIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public int getItemInView() {
        return itemInView;
    }

    public void setItemInView(int itemInView) {
        this.itemInView = itemInView;
    }

    public String getBlogTitle() {
        return blogTitle;
    }

    public void setBlogTitle(String blogTitle) {
        this.blogTitle = blogTitle;
    }

    /**
     * Reads and writes both lock the map itself, since HashMap is not thread-safe, so callers on
     * different threads can share the cache; a URL that was never cached gives null.
     */
    public Bitmap getImage(String url) {
        synchronized (imageCache) {
            return imageCache.get(url);
        }
    }

    public void cacheImage(String url, Bitmap bitmap) {
        // A null URL or bitmap is ignored rather than stored; caching the same URL again replaces
        // the older bitmap.
        if (url == null || bitmap == null) {
            return;
        }
        synchronized (imageCache) {
            imageCache.put(url, bitmap);
        }
    }
}
