// Stand-in for Umeng's Android update SDK, which no registry here serves: the update info (none here).
package com.umeng.update;

public class UpdateResponse {
}
