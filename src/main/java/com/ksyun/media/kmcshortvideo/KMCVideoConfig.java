package com.ksyun.media.kmcshortvideo;

/**
 * 视频配置
 *
 */
public class KMCVideoConfig {
	/**
	 * 视频宽
	 */
	public int width;
	/**
	 * 视频高
	 */
	public int height;

	/**
	 * 像素宽高比
	 */
	public KMCRational imagePAR;

	/**
	 * 视频帧率
	 */
	public KMCRational fps;
}
