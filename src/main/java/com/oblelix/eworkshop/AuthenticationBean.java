/*
 * Holds the product authorization check settings as a plain bean. check is a primitive boolean, so
 * a new bean starts with checking off.
 */
package com.oblelix.eworkshop;

/**
 * 产品授权检查参数：是否检查，以及加密锁的厂商代码和用户代码
 */
public class AuthenticationBean
{
	private boolean check;

	private String firmCode;

	private String userCode;

	public boolean isCheck()
	{
		return check;
	}

	public void setCheck(boolean check)
	{
		this.check = check;
	}

	public String getFirmCode()
	{
		return firmCode;
	}

	public void setFirmCode(String firmCode)
	{
		this.firmCode = firmCode;
	}

	public String getUserCode()
	{
		return userCode;
	}

	public void setUserCode(String userCode)
	{
		this.userCode = userCode;
	}
}
