/*
 * Keeps three string arrays and one selection index in a single instance that is created when the
 * class loads and shared across the process. Setters store the reference they are given and
 * getters return that same reference, so callers share the array objects. Nothing here checks the
 * index against any array.
 */
package com.lorrolor.categories;

public class FeedAccount {
    private static FeedAccount ourInstance = new FeedAccount();

    public static FeedAccount getInstance() {
        return ourInstance;
    }

    private String[] itemIDArray;
    private String[] titleArray;
    private String[] picArray;
    private int selectionIndex;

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
}
