/*
 * Plain holder for a category's id, code and name, all strings. The fields are public and the
 * setters add nothing, so direct assignment has the same effect. CloseBookPopup receives its list
 * as these.
 */
package com.obdera.chinaacc.ebook.shelf.model;

public class BookCategory
{

    /**分类ID*/
    public String categoryId;
    
    /**编码*/
    public String categoryCode;
    
    /**名称*/
    public String categoryName;
    
    
	public String getCategoryId() {
		return categoryId;
	}
	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}
	public String getCategoryName() {
		return categoryName;
	}
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
	public String getCategoryCode() {
		return categoryCode;
	}
	public void setCategoryCode(String categoryCode) {
		this.categoryCode = categoryCode;
	}
    
    
    
}
