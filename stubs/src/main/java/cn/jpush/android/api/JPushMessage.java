/*
 * Stand-in for the JPush Android SDK (hosted push service), written for this project from its call
 * sites: the result object handed to JPushMessageReceiver's callbacks. The project reads none of its
 * members, so it has none.
 */
package cn.jpush.android.api;

/**
 * Unlike the SDK's class, which carries the operation's result code, tags and alias, this one
 * holds nothing.
 */
public class JPushMessage {
}
