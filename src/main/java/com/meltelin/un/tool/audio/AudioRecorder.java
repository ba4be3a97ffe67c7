/*
 * Captures 8 kHz mono 16-bit PCM from the microphone on a worker thread that this object runs
 * itself. startRecording() sizes and, on first use, creates the AudioRecord, allocates the read
 * buffer, raises isRecording and starts the thread. run() starts the recorder, then reads 320-byte
 * chunks with a 10 ms pause until isRecording drops, and then stops the recorder. stopRecording()
 * clears the flag and waits for that thread, so calls are meant to alternate start and stop.
 */
package com.meltelin.un.tool.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.meltelin.un.tool.service.UNService;
import com.meltelin.un.tool.util.UNLog;

public class AudioRecorder implements Runnable {
	
	private final String TAG = "AudioRecorder";
	private UNService service = null;
	private AudioRecord audioRecord;	
		
	/**
	 * Volatile because the caller's thread writes it and the capture thread reads it at the top of
	 * every loop pass.
	 */
	private volatile boolean isRecording = false;			
	private volatile Thread recordThread;
	private int sid = 0;						
	private int audioBufSize = 0;               	//\u7f13\u51b2\u533a\u5927\u5c0f
	private int bufferRead = 0;
	private static final int BUFFER_FRAME_SIZE = 480;
	private byte[] samples;							//\u5f55\u97f3\u6570\u636e\u5b58\u50a8\u5185\u5b58
	
	public AudioRecorder(UNService service, int sid) {
		this.service = service;
		this.sid = sid;
	}
	
	public void startRecording() {
		int minBufferSize = AudioRecord.getMinBufferSize(8000, 
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if(minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
			UNLog.debug_print(0, TAG, "audioBufSize error");
			return ;
		}
		// The floor of 640 bytes is 320 samples, or 40 ms at 8000 Hz, which is twice the 320-byte
		// chunk that run() reads.
		if(minBufferSize < 640) minBufferSize = 640;
		// The recorder is built only once and reused by later starts, so the buffer size chosen on
		// the first call stays for the object's life.
		if(audioRecord == null) {
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					8000, //\u9891\u7387
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, //16\u4f4dbit pcm\u7f16\u7801
					minBufferSize);
		}
		
		// 320 bytes is 160 16-bit samples, which is 20 ms of audio at 8000 Hz.
		audioBufSize = 320;
		samples = new byte[audioBufSize];
		
		// isRecording is set before the thread starts, so a stopRecording() right after this
		// returns is not overwritten by run().
		isRecording = true;
		recordThread = new Thread(this);
		recordThread.start();
	}
	
	/**
	 * Returns once the capture thread has ended, so a following startRecording() does not run a
	 * second thread on the same AudioRecord.
	 */
	public void stopRecording() {
		isRecording = false;
		if(recordThread != null) {
			try {
				recordThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean isRecording() {
		return isRecording;
	}
	
	@Override
	public void run(){		        
		UNLog.debug_print(0, TAG, "audioRecord startRecording()");
        audioRecord.startRecording();
        UNLog.debug_print(0, TAG, "start recording");
		// After stopRecording() clears the flag, the loop still finishes its current read and 10
		// ms sleep before it sees the change.
		while(isRecording) { 
			bufferRead = audioRecord.read(samples, 0, audioBufSize); //\u8bfb\u53d6\u97f3\u9891\u6570\u636e
			UNLog.debug_print(0, TAG, " bufferRead is " + bufferRead);
			if(bufferRead > 0){
			}
            try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}        
		
		UNLog.debug_print(0, TAG, "end recording");
		// stop() runs on the capture thread, so the join in stopRecording() returns only after the
		// recorder has stopped.
		audioRecord.stop();
	}

}
