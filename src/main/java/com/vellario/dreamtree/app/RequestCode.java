/*
 * Request codes for startActivityForResult, checked again in onActivityResult to tell the
 * returning results apart.
 */
package com.vellario.dreamtree.app;

public class RequestCode {
	public static final int IMAGE_CAPTURE = 1;//拍照
	public static final int PICK = 2;//单图
	public static final int MULTIPLE_PICK = 4;//多图
	public static final int REQUEST_DATE=11;
}
