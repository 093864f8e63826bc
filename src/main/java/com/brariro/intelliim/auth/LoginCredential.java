package com.brariro.intelliim.auth;

/**
 * LAN credential taken from a Lync account's typeData, "server;lanUser", where lanUser is "",
 * "name" or "domain\name". user is null when lanUser is empty; domain is null without a domain.
 */
public class LoginCredential {
	public String user;
	public String domain;
	
	public LoginCredential(String typeData) {
		int i = typeData == null ? -1 : typeData.indexOf(';');
		String lanUser = i < 0 ? "" : typeData.substring(i + 1);
		if (lanUser.length() > 0) {
			int j = lanUser.indexOf('\\');
			user = lanUser.substring(j + 1);
			domain = j < 0 ? null : lanUser.substring(0, j);
		}
	}
}
