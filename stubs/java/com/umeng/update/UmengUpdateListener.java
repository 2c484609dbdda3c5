// Stand-in for Umeng's Android update SDK, which no registry here serves: the update check callback
// (status 0: has update, 1: no update).
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
