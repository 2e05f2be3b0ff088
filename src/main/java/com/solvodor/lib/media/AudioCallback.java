package com.solvodor.lib.media;

/**
 * <pre>
 *
 * 当音频返回数据报错会调用 {@link #onAudioError}.
 * 
 * 使用的简单参考如下:
 * AudioCallback callback = new AudioCallback() {
 *         public void onAudioFrame(byte[] frame, int frameSize, byte[] frameInfo) {
 *             playAudio(frame);
 *         }
 *         public void onAudioError(int errCode, String errMsg) {
 *             Logger.debug(errCode + ", msg =" + errMsg);
 *         }
 *     };
 * 
 * </pre>
 *
 */
public interface AudioCallback {

	/**
	 * 表示收到一帧音频数据
	 * 
	 * @param frame
	 *            音频数据
	 * @param frameSize
	 *            数据大小
	 * @param frameInfo
	 *            帧头信息
	 */
	void onAudioFrame(byte[] frame, int frameSize, byte[] frameInfo);

	/**
	 * 当音频返回错误时调用
	 */
	void onAudioError(int errCode, String errMsg);
}
