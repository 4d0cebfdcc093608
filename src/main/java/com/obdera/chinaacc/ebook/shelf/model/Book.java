/*
 * Serializable data holder for one book: identity, catalog text, prices, several integer flags and
 * a download descriptor. Most members are plain getters and setters. The exceptions are
 * getPriceValue, which parses the price text, and getGoodRepPer, which substitutes a default
 * rating. equals and hashCode make two instances equal exactly when their bookId matches, and
 * toString lists most fields.
 */
package com.obdera.chinaacc.ebook.shelf.model;

import com.obdera.chinaacc.ebook.app.util.ScreenUtil;
import com.obdera.chinaacc.ebook.shopping.model.DownLoadBook;

import java.io.Serializable;

public class Book implements Serializable {
    /**
     * This is the only field that equals and hashCode use. Changing it after a Book is stored in a
     * HashSet or used as a HashMap key leaves that entry in the wrong bucket.
     */
    private String bookId; // 书的ID
    private String majorId; // 书专业Id
    private String topicId;// 学科
    private String majorName;// 专业名称
    private String name;// 名称
    private String url;// 书籍地址
    private String author;// 作者
    private String introAuthor;// 作者简介
    private String publisher;// 出版社
    private String publishDate;// 发版时间
    private String page;// 页数
    private String content;// 内容简介
    /**
     * Prices are kept as strings; only priceText is ever turned into a number, and only by
     * getPriceValue.
     */
    private String initPrice;// 定价
    private String price;// 价格
    private String recommend;// 系统推荐
    /**
     * These int flags default to 0 when never set. BookOptionDialog hides its buy button only when
     * its isBuy argument is 1.
     */
    private int canUseCard;// 是否可以刷教育卡
    private int oos; // 是否下架
    private String isbn;// ISBN条码
    private int isBuy;// 是否被购买
    private int isShow;// 是否上架
    private String listNum;// 最新书目期数
    private String commentCount;// 书籍评论人数
    private String goodRepPer;// 好评度
    private DownLoadBook downloadBook;// 下载类型
    private int readCount;// 学习人数
    private String priceText;// Price文字化描述
    private String discountPrice;//打折价格
    private String closeTime;// 下架时间
    private String coverUrl;//封面URL
    private String remark;// 备注
    private String updateTime;//修改时间

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setDiscountPrice(String discountPrice) {
        this.discountPrice = discountPrice;
    }

    /**
     * Parses priceText, not price or discountPrice, through ScreenUtil.parseNumber. The result is
     * cast to float and autoboxed to Float.
     */
    public Float getPriceValue(){
       return (float)ScreenUtil.parseNumber(priceText);
    }
    
    public String getPriceText() {
        return priceText;
    }

    public void setPriceText(String priceText) {
        this.priceText = priceText;
    }

    public int getReadCount() {
        return readCount;
    }

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public DownLoadBook getDownloadBook() {
        return downloadBook;
    }

    public void setDownloadBook(DownLoadBook downloadBook) {
        this.downloadBook = downloadBook;
    }

    public String getCloseTime() {
        return closeTime;
    }

    public void setCloseTime(String closeTime) {
        this.closeTime = closeTime;
    }

    public int getIsShow() {
        return isShow;
    }

    public void setIsShow(int isShow) {
        this.isShow = isShow;
    }

    public int getIsBuy() {
        return isBuy;
    }

    public void setIsBuy(int isBuy) {
        this.isBuy = isBuy;
    }

    public String getMajorId() {
        return majorId;
    }

    public void setMajorId(String majorId) {
        this.majorId = majorId;
    }

    public String getTopicId() {
        return topicId;
    }

    public void setTopicId(String topicId) {
        this.topicId = topicId;
    }

    public String getMajorName() {
        return majorName;
    }

    public void setMajorName(String majorName) {
        this.majorName = majorName;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getIntroAuthor() {
        return introAuthor;
    }

    public void setIntroAuthor(String introAuthor) {
        this.introAuthor = introAuthor;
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

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getInitPrice() {
        return initPrice;
    }

    public void setInitPrice(String initPrice) {
        this.initPrice = initPrice;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getRecommend() {
        return recommend;
    }

    public void setRecommend(String recommend) {
        this.recommend = recommend;
    }

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCanUseCard() {
        return canUseCard;
    }

    public void setCanUseCard(int canUseCard) {
        this.canUseCard = canUseCard;
    }

    public int getOos() {
        return oos;
    }

    public void setOos(int oos) {
        this.oos = oos;
    }

    public String getListNum() {
        return listNum;
    }

    public void setListNum(String listNum) {
        this.listNum = listNum;
    }

    public String getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(String commentCount) {
        this.commentCount = commentCount;
    }

    public String getGoodRepPer() {
        // A null field, the string "0" or the string "null" is replaced by "100%" and written back
        // into the field, so later calls and toString also see "100%". The null test comes last,
        // but calling equals on a literal is already null-safe, so the order does not matter.
        if ("0".equals(goodRepPer) || "null".equals(goodRepPer) || goodRepPer == null) {
            goodRepPer = "100%";
        }
        return goodRepPer;
    }

    public void setGoodRepPer(String goodRepPer) {
        this.goodRepPer = goodRepPer;
    }

    @Override
    public int hashCode() {
        // Only bookId feeds the hash: the result is 31 * 1 plus its hash. A null id therefore
        // hashes to 31, which matches equals treating two null ids as equal.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((bookId == null) ? 0 : bookId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The runtime classes must match exactly, so a subclass instance never equals a plain
        // Book, even with the same id.
        if (getClass() != obj.getClass())
            return false;
        Book other = (Book) obj;
        // Two Books with bookId "42" are equal even if every other field differs.
        if (bookId == null) {
            if (other.bookId != null)
                return false;
        } else if (!bookId.equals(other.bookId))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // The labels differ from the field names, and readCount, priceText, discountPrice,
        // coverUrl, remark and updateTime are not printed. goodRepPer is read directly, so it
        // shows null until getGoodRepPer has run.
        return "Book [bookId=" + bookId + ", bookMajorId=" + majorId + ", bookTopicId=" + topicId + ", bookMajorName=" + majorName + ", bookName=" + name
                + ", bookUrl=" + url + ", bookAuthor=" + author + ", bookIntroAuthor=" + introAuthor + ", bookPublisher=" + publisher + ", bookPublishDate="
                + publishDate + ", bookPage=" + page + ", bookContent=" + content + ", bookInitPrice=" + initPrice + ", bookPrice=" + price + ", bookRecommend="
                + recommend + ", bookCanUseCard=" + canUseCard + ", bookOos=" + oos + ", bookIsbn=" + isbn + ", isBuy=" + isBuy + ", isShow=" + isShow
                + ", listNum=" + listNum + ", downLoadBook=" + downloadBook + ", commentCount=" + commentCount + ", goodRepPer=" + goodRepPer + ", closeTime="
                + closeTime + "]";
    }

}
