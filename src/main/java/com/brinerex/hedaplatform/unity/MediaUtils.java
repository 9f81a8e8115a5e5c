/*
 * Records microphone audio as AAC in an MPEG-4 file at targetDir/targetName. record() builds a new
 * MediaRecorder each time, so the directory and name must be set before it is called. The
 * recorder, the recording flag and the target file are the state that both stop methods tear down
 * through stop(), which releases the recorder and clears the flag.
 */
package com.brinerex.hedaplatform.unity;

import android.app.Activity;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * 录音：record() 开始，把声音录到 targetDir/targetName；stopRecordSave() 停止并保留文件（停止失败时文件不可用，删除），
 * stopRecordUnSave() 停止并删除文件。
 */
public class MediaUtils {
    /** 录制类型，0 为声音（目前只录声音） */
    private int recorderType = 0;
    private File targetDir;
    private String targetName;
    private File targetFile;
    private MediaRecorder recorder;
    private boolean recording;

    public MediaUtils(Activity activity) {
    }

    public void setRecorderType(int type) {
        this.recorderType = type;
    }

    public void setTargetDir(File dir) {
        this.targetDir = dir;
    }

    public void setTargetName(String name) {
        this.targetName = name;
    }

    public boolean isRecording() {
        return recording;
    }

    public void record() throws IOException {
        // A recording that is still running is stopped and its file deleted before the new one
        // starts.
        if (recording) {
            stopRecordUnSave();
        }
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        targetFile = new File(targetDir, targetName);
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(targetFile.getAbsolutePath());
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            recorder.release();
            recorder = null;
            throw e;
        }
        recording = true;
    }

    public void stopRecordSave() {
        stop();
    }

    public void stopRecordUnSave() {
        stop();
        // targetFile is null until the first record(), so before that nothing is deleted.
        if (targetFile != null && targetFile.exists()) {
            targetFile.delete();
        }
    }

    private void stop() {
        if (recorder != null) {
            try {
                // MediaRecorder.stop() is only valid after start(), so a recorder that never
                // started is just released.
                if (recording) {
                    recorder.stop();
                }
            } catch (RuntimeException e) {
                // 录音时间太短时 stop 会抛异常，文件不可用，删掉它，调用方就读不到录音
                e.printStackTrace();
                targetFile.delete();
            }
            recorder.release();
            recorder = null;
        }
        recording = false;
    }
}
