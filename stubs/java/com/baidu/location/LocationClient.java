// Stand-in for Baidu's Android location SDK, which no registry here serves: the app only constructs it.
package com.baidu.location;

import android.content.Context;

public class LocationClient {
	private final Context context;

	public LocationClient(Context context) {
		this.context = context;
	}
}
