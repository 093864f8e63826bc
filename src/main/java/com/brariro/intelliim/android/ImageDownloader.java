/*
 * Downloads images for chat message rows on one background thread and writes the bytes into the
 * message row. enqueue puts tasks at the head of a list guarded by the list's monitor and starts a
 * worker when none is running. The worker takes the head task, downloads it outside the lock, and
 * stores it in either "specialImage" or "image". It removes that task on its next pass. When the
 * list is empty it clears downloadThread under the same lock and exits. Tasks are matched by
 * rowId, so each message row has at most one queued download.
 */
package com.brariro.intelliim.android;

import com.brariro.intelliim.db.ChatMessages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;

public class ImageDownloader {
    /**
     * Equality compares rowId only, which lets pendingQueue.remove find a task by row.
     */
    private static class DownloadTask {
        long rowId;
        String url;
        boolean highPriority;
        boolean isSpecialImage;

        public DownloadTask(long rowId, String url, boolean highPriority, boolean isSpecialImage) {
            this.rowId = rowId;
            this.url = url;
            this.highPriority = highPriority;
            this.isSpecialImage = isSpecialImage;
        }

        @Override
        public boolean equals(Object another) {
            if(another instanceof DownloadTask) {
                return ((DownloadTask)another).rowId == this.rowId;
            }
            else {
                return super.equals(another);
            }
        }
    }

    /**
     * Shared by enqueue and the worker; every access holds its monitor.
     */
    private static LinkedList<DownloadTask> pendingQueue = new LinkedList<DownloadTask>();

    private static Thread downloadThread;
    private static Runnable downloadRunnable = new Runnable() {
        @Override
        public void run() {
            DownloadTask task = null;
            while(true) {
                synchronized (pendingQueue) {
                    // A task leaves the queue only after its download finishes, so an enqueue for
                    // the same row during the download finds it and adds no duplicate.
                    if (task != null) {
                        pendingQueue.remove(task);
                    }
                    // Clearing downloadThread inside the lock means an enqueue that gets the lock
                    // afterwards sees null and starts a new worker instead of relying on this
                    // exiting one.
                    if (pendingQueue.size() == 0) {
                        downloadThread = null;
                        return;
                    }
                    task = pendingQueue.getFirst();
                }

                // A failed download returns null; the row is left unchanged and the task is still
                // removed, so nothing is retried.
                byte[] image = downloadBytes(task.url);
                if(image != null) {
                    android.content.ContentValues values = new android.content.ContentValues();
                    if(task.isSpecialImage) {
                        values.put("specialImage", image);
                    }
                    else {
                        values.put("image", image);
                        // Storing a regular image also clears fileName on the row.
                        values.put("fileName", (String) null);
                    }

                    ChatMessages.updateMessage(task.rowId, values);
                }
            }
        }
    };

    public synchronized static void enqueue(long rowId, String url, boolean highPriority, boolean isSpecialImage) {
        synchronized (pendingQueue) {
            // For a row already queued, only its priority may be raised; the new url and
            // isSpecialImage are ignored.
            for(DownloadTask task : pendingQueue) {
                if(task.rowId != rowId) { continue; }

                if(highPriority && !task.highPriority) { //we need to change priority
                    task.highPriority = highPriority;
                    pendingQueue.notify();
                }
                return;
            }

            // New tasks go to the head, so the most recent request is downloaded next.
            pendingQueue.addFirst(new DownloadTask(rowId, url, highPriority, isSpecialImage));
            pendingQueue.notify();

            if(downloadThread == null) {
                downloadThread = new Thread(downloadRunnable, "httpDownloader");
                downloadThread.start();
            }
        }
    }

    private static byte[] downloadBytes(String url) {
        try {
            URL urlObj = new URL(url);
            URLConnection conn = urlObj.openConnection();
            InputStream is = conn.getInputStream();
            // content length is -1 when the server does not send it
            ByteArrayOutputStream bs = new ByteArrayOutputStream(Math.max(conn.getContentLength(), 0));

            int byteRead;
            byte[] buf = new byte[1024];
            // Reads in 1024-byte chunks until read returns 0 or -1.
            while ((byteRead = is.read(buf)) > 0) {
                bs.write(buf, 0, byteRead);
            }

            byte[] bytes = bs.toByteArray();

            bs.close();
            is.close();

            return bytes;
        }
        catch(MalformedURLException e) {
            e.printStackTrace();
        }
        catch(IOException e) {
            e.printStackTrace();
        }
        // Reached after a malformed URL or any I/O error, which tells the worker to skip the row.
        return null;
    }
}
