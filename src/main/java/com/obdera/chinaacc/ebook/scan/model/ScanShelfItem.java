/*
 * Shelf entry that extends Book and keeps its own name beside Book's: getName/setName use the
 * local field, while getBookName/setBookName reach Book's inherited name accessors.
 */
package com.obdera.chinaacc.ebook.scan.model;

import com.obdera.chinaacc.ebook.shelf.model.Book;

import java.io.Serializable;

/**
 * Desctription: 书架条目对象
 */
public class ScanShelfItem extends Book implements Serializable {
    private String name;
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBookName() {
        return super.getName();
    }

    public void setBookName(String bookName) {
        super.setName(bookName);
    }

}
