/*
 * A worker thread that streams the body at BandwidthManagement.downloadUrl and reports each
 * chunk's byte count to BandwidthManagement.updateProgress. At the end it calls onDownloadFinished
 * unless the download was cancelled. Connection failures go to the shared notifier instead.
 */
package com.ralvivan;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//下载线程
public class DownloadThread extends Thread{
	private int bufferSize;
	
	protected DownloadThread(int bufferSize){
		this.bufferSize = bufferSize;
	}
	
	private void notifyProgress(int type){
		BandwidthManagement.notifier.onNotify(170, 4, type, null);
	}
	
	@Override
	public void run() {
		int byteread = 0;
		
		HttpURLConnection connection;
		try {
			connection = (HttpURLConnection)new URL(BandwidthManagement.downloadUrl).openConnection();
			connection.setUseCaches(false);
			connection.setConnectTimeout(BandwidthManagement.connectTimeout);
			connection.setReadTimeout(BandwidthManagement.readTimeout);
			connection.setRequestProperty("Accept", "*/*");
			connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)");
			
			int code = connection.getResponseCode();
			// Only 200 and 206 count as a usable response; any other code reports type 6 and ends
			// the thread without reading.
			if (200 == code || 206 == code) {
			} else {
				notifyProgress(6);
				return;
			}
		} catch (Exception e) {
			// A failure while connecting is reported as type 5 and ends the thread.
			notifyProgress(5);
			return;
		}
		
		try{
			byte[] buffer = new byte[this.bufferSize];
			InputStream is = connection.getInputStream();
			
			byteread = is.read(buffer);
			while(-1 != byteread){
				BandwidthManagement.updateProgress(byteread);
				if(BandwidthManagement.isCancelled(null)){//检查当前线程是否带检测
					break;
				}
				
				//读取异常时不中断循环
				try{
					// A failed read sets the count to 0 so the loop continues. onDownloadFailed
					// fires only when the previous read also gave 0, as with two failing reads in
					// a row. The loop ends only on -1 or cancellation.
					byteread = is.read(buffer);
				}catch(Exception ex){
					if(byteread == 0){
						BandwidthManagement.onDownloadFailed();
					}
					byteread = 0;
				}
			}
			is.close();
			
			if(!BandwidthManagement.isCancelled(null)){
				BandwidthManagement.onDownloadFinished();
			}
		}catch(Exception e){
			notifyProgress(5);
		}
	}
}
