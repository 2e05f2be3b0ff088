/*
 * Push back-end contract: register this phone, then map or unmap device uids.
 */
package com.solvodor.zrt.push;

import android.content.Context;

/**
 * 推送客户端接口
 */

public interface PushClient {
	void register(Context ctx);
	void map(Context ctx,String uid);
	void unmap(Context ctx,String uid);
}
