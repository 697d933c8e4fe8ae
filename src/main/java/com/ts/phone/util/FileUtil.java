package com.ts.phone.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 本地文件:目录列表、路径处理、用系统程序打开文件
 */
public class FileUtil {

	/**
	 * 目录下的文件(经filter过滤),文件夹在前,各按名称排序
	 */
	public static List<File> getFileListByDirPath(String dirPath, FileFilter filter) {
		File[] files = new File(dirPath).listFiles(filter);
		if (files == null) {
			return new ArrayList<File>();
		}
		List<File> list = new ArrayList<File>(Arrays.asList(files));
		Collections.sort(list, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				if (f1.isDirectory() != f2.isDirectory()) {
					return f1.isDirectory() ? -1 : 1;
				}
				return f1.getName().compareToIgnoreCase(f2.getName());
			}
		});
		return list;
	}

	/**
	 * 去掉路径的最后一段(上级目录)
	 */
	public static String cutLastSegmentOfPath(String path) {
		if (path.endsWith("/") && path.length() > 1) {
			path = path.substring(0, path.length() - 1);
		}
		int index = path.lastIndexOf("/");
		return index > 0 ? path.substring(0, index) : "/";
	}

	/**
	 * 按扩展名的MIME类型打开文件
	 */
	public static Intent openFile(Context context, String filePath) {
		File file = new File(filePath);
		String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()).toLowerCase(Locale.getDefault());
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if (type == null) {
			type = "*/*";
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri;
		if (Build.VERSION.SDK_INT >= 24) {
			uri = FileProvider.getUriForFile(context, "com.ts.phone.fileProvider", file);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			uri = Uri.fromFile(file);
		}
		intent.setDataAndType(uri, type);
		return intent;
	}
}
