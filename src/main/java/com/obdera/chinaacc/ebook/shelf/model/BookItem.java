/*
 * Plain holder for one row of the erratum list: identity, cover URL, bibliographic text, price,
 * description, status and update time, all stored as strings. The fields are public and the
 * accessors add nothing, so reading a field and calling its getter give the same value.
 */
package com.obdera.chinaacc.ebook.shelf.model;

/**
 * Unlike Book, this class does not override equals or hashCode, so two items with the same bookId
 * are equal only if they are the same object.
 */
public class BookItem {

    public String bookId;

    public String bookName;

    public String coverUrl;

    public String author;

    public String publisher;

    public String publishDate;

    public String pageCount;

    public String price;

    public String description;

    /**
     * Status is kept as a raw string. Nothing here checks or converts it, so any value that is
     * supplied passes through unchanged.
     */
    public String status;

    public String updateTime;

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getPublishDate() {
        return publishDate;
    }

    public void setPublishDate(String publishDate) {
        this.publishDate = publishDate;
    }

    public String getPageCount() {
        return pageCount;
    }

    public void setPageCount(String pageCount) {
        this.pageCount = pageCount;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
