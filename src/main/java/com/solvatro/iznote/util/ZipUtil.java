/*
 * Zips one file or directory tree into a new archive on its own thread, then reports the outcome.
 * When run ends it sends the handler a message whose what is 1 on success and 0 on failure,
 * carrying handlertype and the archive path, then counts down the shared latch for a caller
 * waiting on several such threads.
 */
package com.solvatro.iznote.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil extends Thread {
	public String filepath;
	public String newzipfilepath;
	public Handler handler;
	private CountDownLatch threadSignal;
	private static final int BUFF_SIZE = 1024 * 1024; //1M Byte
	private int isok = 0;
	private int handlertype;

	public ZipUtil(String filepath, String newzipfilepath, Handler handler,CountDownLatch threadSignal,int handlertype) {
		this.filepath = filepath;
		this.newzipfilepath = newzipfilepath;
		this.handler = handler;
		this.threadSignal = threadSignal;
		this.handlertype = handlertype;
	}
	
	@Override
	public void run() {

		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(newzipfilepath));
			File file = new File(filepath);
			// Entry names are relative to the source's parent: zipping /sd/a/note containing x.txt
			// yields the entry note/x.txt.
			String parentPath = file.getParent() + File.separator;
			zipFiles(parentPath, file.getName(), out);
			out.finish();
			out.close();
			isok = 1;
		} catch (FileNotFoundException e) {
			isok = 0;
			e.printStackTrace();
		} catch (Exception e) {
			isok = 0;
			e.printStackTrace();
		} finally{
			// The message goes out before countDown, and even after a failure, so a latch waiter
			// isn't left blocked by an error here.
			Message msg = new Message();
			msg.what = isok;
			Bundle bd = new Bundle();
			bd.putInt("handlertype", handlertype);
			bd.putString("newzipfilepath", newzipfilepath);
			msg.setData(bd);
			handler.sendMessage(msg);
			
			threadSignal.countDown();
			
		}
		super.run();
	}
	
	private static void zipFiles(String folderPath, String filePath, ZipOutputStream zipOut) throws Exception {
		if (zipOut == null) {
			return;
		}
		File file = new File(folderPath + filePath);
		if (file.isFile()) {
			ZipEntry zipEntry = new ZipEntry(filePath);
			FileInputStream inputStream = new FileInputStream(file);
			zipOut.putNextEntry(zipEntry);
			int len;
			byte[] buffer = new byte[1024 * 4];
			while ((len = inputStream.read(buffer)) != -1) {
				zipOut.write(buffer, 0, len);
			}
			inputStream.close();
			zipOut.closeEntry();
		} else {
			// A missing path gives null here, and the resulting exception reaches run, which
			// reports 0.
			String fileList[] = file.list();
			// 如果没有子文件, 则添加进去即可
			if (fileList.length <= 0) {
				// An empty directory still gets an entry ending in the separator so it survives in
				// the archive.
				ZipEntry zipEntry = new ZipEntry(filePath + File.separator);
				zipOut.putNextEntry(zipEntry);
				zipOut.closeEntry();
			}
			// 如果有子文件, 遍历子文件
			for (int i = 0; i < fileList.length; i++) {
				zipFiles(folderPath, filePath + File.separator + fileList[i], zipOut);
			}
		}
	}
}
