/*
 * Stand-in for the TOP client SDK's FileItem: a file sent with an API call.
 */
package com.taobao.top.android.api;

public class FileItem {
	private final String fileName;
	private final byte[] content;

	public FileItem(String fileName, byte[] content) {
		this.fileName = fileName;
		this.content = content;
	}

	public String getFileName() {
		return fileName;
	}

	public byte[] getContent() {
		return content;
	}
}
