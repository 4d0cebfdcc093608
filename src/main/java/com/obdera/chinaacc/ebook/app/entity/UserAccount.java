/*
 * Carries a user's name and password together with the token from a login. The class is
 * Serializable so the account can be stored or passed whole.
 */
package com.obdera.chinaacc.ebook.app.entity;

import java.io.Serializable;

public class UserAccount implements Serializable {

	private String username;
	private String password;
	/**
	 * The token stays null until a login result sets it.
	 */
	private String token = null;

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public void setToken(String token) {
		this.token = token;
	}
	
	public String getToken() {
		return token;
	}


}
