package com.solvodor.lib.media;

/**
 * <pre>
 * 
 *onVideoFrame  should be called when the service succesfully receive a video frame from camera
 *
 *and onVideoError is called when the stream stops with an error.
 * 
 *Use the following :
 *VideoCallback videoCallback = new VideoCallback(){
 * public void onVideoFrame(byte[] videoData, int videoSize, byte[] frameinfo){
 *       playVideo(videoData);
 *  }
 *  ...
 *  public void onVideoError(int errCode, String description){
 *      Log.e(errCode + ", msg =" + description);
 *  }
 * }; 
 * </pre>
 *
 */
public interface VideoCallback {

	/**
	 * Get frame data , Frame information and size
	 * 
	 * @param videoData
	 *            frame data
	 * @param videoSize
	 *            video Size as well.
	 * @param frameInfo
	 *            frame info
	 */
	void onVideoFrame(byte[] videoData, int videoSize, byte[] frameInfo);

	/**
	 * get error info like errCode and description of error
	 * 
	 * @param errCode
	 *            error code of the error
	 * @param description
	 *            error description
	 */
	void onVideoError(int errCode, String description);

}
