package com.ts.phone.model;

/**
 * 本地文件列表项(选择上传文件)
 */
public class FileInfo {
	private String fileName;
	private String absoluePath;
	private boolean file;
	private boolean choose;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getAbsoluePath() {
		return absoluePath;
	}

	public void setAbsoluePath(String absoluePath) {
		this.absoluePath = absoluePath;
	}

	public boolean isFile() {
		return file;
	}

	public void setFile(boolean file) {
		this.file = file;
	}

	public boolean isChoose() {
		return choose;
	}

	public void setChoose(boolean choose) {
		this.choose = choose;
	}
}
