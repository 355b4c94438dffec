// Stand-in for the LeanCloud SDK: the error type its callbacks report.
package com.avos.avoscloud;

public class AVException extends Exception {
}
