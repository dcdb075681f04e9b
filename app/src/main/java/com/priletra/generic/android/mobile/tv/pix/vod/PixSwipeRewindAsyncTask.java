/*
 * Downloads and decodes, off the main thread, the webp frame that PixSwipeRewind.rewind asks for,
 * and shows it only if it is not older than the frame already on screen. Ids rise with creation,
 * and onPostExecute compares its id with swipeRewind.getImageId(), shows the bitmap, cancels
 * entries from the head of the shared deque and stores its id. The stream is closed after
 * decoding, on cancel, or by actionUp through closeInputStream.
 */
package com.priletra.generic.android.mobile.tv.pix.vod;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayDeque;

public class PixSwipeRewindAsyncTask extends AsyncTask<String, Void, Bitmap> {


    private int id;

    private InputStream inputStream;

    private ArrayDeque<PixSwipeRewindAsyncTask> tasks;

    public PixSwipeRewindAsyncTask(int id, long time, PixSwipeRewind swipeRewind, ArrayDeque<PixSwipeRewindAsyncTask> tasks) {
        super();
        this.id = id;
        this.swipeRewind = swipeRewind;
        this.tasks = tasks;
    }

    private PixSwipeRewind swipeRewind;

    /**
     * Closes quietly and then nulls the field, so repeated calls from doInBackground, onCancelled
     * or actionUp close the stream only once.
     */
    public void closeInputStream(){
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e){
        } finally {
            inputStream = null;
        }
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // Cancellation is checked before the open, after it and after decoding; a cancel or any
        // exception yields null, which onPostExecute ignores.
        try {
            if (isCancelled()) {
                return null;
            }
            final String url = params[0];
            inputStream = (InputStream) new URL(url).getContent();
            if (isCancelled()) {
                closeInputStream();
                return null;
            }
            Bitmap decodeStream = BitmapFactory.decodeStream(inputStream);
            if (isCancelled()) {
                return null;
            }
            return decodeStream;
        } catch (Exception e){
            return null;
        } finally {
            closeInputStream();
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        final int imageId = this.swipeRewind.getImageId();
        // Results older than the shown frame are dropped. With imageId 3 and id 6, the loop polls
        // and cancels three entries from the queue head.
        if (id < imageId) {
            return;
        }
        if (bitmap == null){
            return;
        }
        swipeRewind.setAndShowImage(bitmap);
        for (int i = imageId + 1; i <= id; i++){
            final PixSwipeRewindAsyncTask poll = tasks.poll();
            if (poll != null){
                poll.cancel(true);
            }
        }
        // This frame is the one shown now: older results are dropped, and the next shown frame
        // trims the queue from here.
        swipeRewind.setImageId(id);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        closeInputStream();
    }

}
