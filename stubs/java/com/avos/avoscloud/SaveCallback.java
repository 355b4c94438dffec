// Stand-in for the LeanCloud SDK: callback of a save; null means success.
package com.avos.avoscloud;

public interface SaveCallback {
    void done(AVException e);
}
