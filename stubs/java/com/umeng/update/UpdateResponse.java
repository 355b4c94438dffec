// Stand-in for the Umeng update SDK: an update description; never filled, as no update is ever offered.
package com.umeng.update;

public class UpdateResponse {
}
