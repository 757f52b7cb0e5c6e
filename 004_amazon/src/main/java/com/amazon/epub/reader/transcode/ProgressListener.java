/*
 * Callback that receives a transcode status string and the media id it concerns.
 */
package com.amazon.epub.reader.transcode;

public interface ProgressListener {
  public void onProgress(String status, int id);
}
