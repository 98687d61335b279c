/*
 * Stand-in for the WeChat SDK's com.tencent.mm.sdk.modelmsg.WXImageObject (the SDK is served by no
 * registry reachable here): an image shared by its file path.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXImageObject implements WXMediaMessage.IMediaObject {
	public String imagePath;

	public void setImagePath(String path) {
		this.imagePath = path;
	}
}
