// Stand-in for the LeanCloud SDK: callback of a push send; null means success.
package com.avos.avoscloud;

public interface SendCallback {
    void done(AVException e);
}
