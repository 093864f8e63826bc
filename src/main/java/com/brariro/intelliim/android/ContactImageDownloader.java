/*
 * Downloads contact images on a single background thread and stores the bytes in each contact's
 * row. enqueue puts a request at the front unless the same contact key is already waiting, and
 * starts the worker if none is running. The worker reads the front entry, downloads it outside the
 * lock, and then writes "image" on success or clears "imageUrl" on failure. On its next pass it
 * removes that entry, and it stops once the queue is empty. The pendingQueue monitor guards both
 * the queue and workerThread.
 */
package com.brariro.intelliim.android;

import android.content.ContentValues;

import com.brariro.intelliim.db.Contact;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;

/**
 * Contact image downloader.
 */
public class ContactImageDownloader {
	
	/**
	 * equals compares only contactKey, so LinkedList.remove(p) removes the entry for that contact.
	 */
	private static class PendingDownload {
		long contactKey;
		String imageUrl;
		
		public PendingDownload(long contactKey, String imageUrl) {
			this.contactKey = contactKey;
			this.imageUrl = imageUrl;
		}
		
		@Override
		public boolean equals(Object o) {
			if (o instanceof PendingDownload)
				return ((PendingDownload)o).contactKey == contactKey;
			else
				return super.equals(o);
		}
	}
	
	private static LinkedList<PendingDownload> pendingQueue = new LinkedList<PendingDownload>();
	private static Thread workerThread;
	
	/**
	 * Requests run newest first. A second request for a waiting contact is dropped, even if its
	 * URL differs.
	 */
	public synchronized static void enqueue(long contactKey, String imageUrl) {
		synchronized (pendingQueue) {
			for (PendingDownload p : pendingQueue) {
				if (p.contactKey == contactKey)
					return;
			}
			pendingQueue.addFirst(new PendingDownload(contactKey, imageUrl));
			pendingQueue.notify();
			// The worker sets this to null under the same lock just before it exits, so any later
			// enqueue starts a new thread.
			if (workerThread == null) {
				workerThread = new Thread(downloadTask, "httpContactDownloader");
				workerThread.start();
			}
		}
	}
	
	private static Runnable downloadTask = new Runnable() {
		
		@Override
		public void run() {
			PendingDownload p = null;
			while (true) {
				synchronized (pendingQueue) {
					// The entry stays queued while it downloads, so a new enqueue for that contact
					// is ignored until it finishes.
					if (p != null) {
						pendingQueue.remove(p);
					}
					if (pendingQueue.size() == 0) {
						workerThread = null;
						break;
					}
					p = pendingQueue.getFirst();
				}
				byte[] img = download(p.imageUrl);
				if (img != null) {
					ContentValues updateValues = new ContentValues();
					updateValues.put("image", img);
					Contact.updateContact(updateValues, p.contactKey);
				} else {
		    		ContentValues updateValues = new ContentValues();
		    		updateValues.put("imageUrl", (String) null);
		    		Contact.updateContact(updateValues, p.contactKey);
				}
			}
		}
	};
	
	/**
	 * Reads the whole body into memory, with the buffer pre-sized to the content length when
	 * known. It returns null on a malformed URL or an I/O error.
	 */
	public static byte[] download(String httpUrl) {
		try {
	    	URL url = new URL(httpUrl);
			URLConnection conn = url.openConnection();
			InputStream is = conn.getInputStream();
			// Content length is -1 when the server does not send it
			int contentLength = conn.getContentLength();
			ByteArrayOutputStream outstr = new ByteArrayOutputStream(contentLength > 0 ? contentLength : 1024);
			byte buf[] = new byte[1024];
			for (int len = 0; (len=is.read(buf)) > 0; )
				outstr.write(buf, 0, len);
			byte image[] = outstr.toByteArray();
			outstr.close();
			is.close();
			return image;
		} catch (MalformedURLException me) {
			me.printStackTrace();
		} catch (IOException e) {
	    	e.printStackTrace();
		}
		return null;
	}
}
