/*
 * Named error code constants. Only ACCOUNT_DISABLED, with value 20, is defined.
 */
package com.vellario.dreamtree.app;

/**
 * HTTP 错误码
 */
public class ResponseCode {
	public static final int ACCOUNT_DISABLED = 20;
}
