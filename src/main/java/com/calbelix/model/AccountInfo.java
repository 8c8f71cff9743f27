package com.calbelix.model;

public class AccountInfo {
	
	private static AccountInfo instance = null;
	
	private int accountType = 0;

	private String accountName;

	private boolean isRegistered = false;

	private AccountInfo() {
		
	}
	
	/**
	 * Created lazily on first call, and all callers then share one account record.
	 */
	public static AccountInfo getInstance(){
		if (instance == null) {
			instance = new AccountInfo();
		}
		return instance;
	}

	public boolean isRegistered() {
		return isRegistered;
	}
	
	/**
	 * Only the exact string "1" marks the account as registered. null, "0", "true" or " 1" all
	 * give false.
	 */
	public void setRegistered(String registeredString) {
		if ("1".equals(registeredString)) {
			this.isRegistered = true;
		} else {
			this.isRegistered = false;
		}
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public int getAccountType() {
		return accountType;
	}

	public void setAccountType(int accountType) {
		this.accountType = accountType;
	}

}
