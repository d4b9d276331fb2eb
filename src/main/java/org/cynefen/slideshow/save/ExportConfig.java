/*
 * Holds the export settings: static progress bounds, the 720x720 output size at 25 fps, an output
 * path in the app's external files directory, and a lazily built singleton whose constructor picks
 * the AVC video MIME type. The constructor scans the platform codec list and throws if no encoder
 * lists AVC. Because the exception comes before the assignment, the instance stays null, so a
 * later getInstance call scans again.
 */
package org.cynefen.slideshow.save;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import video.common.AppContextHolder;

public class ExportConfig {
    
    /** 最小进度值(percent) */
    public static int minProgress = 0;    
    /** 最大进度值(percent) */
    public static int maxProgress = 100;
    
    
    ///////////////////////////////////////////////////////////////////////////

    public static int videoWidth = 720;    /** 输出视频宽度 */
    public static int videoHeight = 720;   /** 输出视频高度 */
    public static int frameRate = 25;      /** 输出视频帧率 */
    /**
     * Evaluated once when the class loads. AppContextHolder.context must be set before ExportConfig is
     * first used.
     */
    public static final String cacheDir = AppContextHolder.context.getExternalFilesDir(null).getPath();
    /** 视频文件输出路径 */
    public static final String defaultOutputPath = cacheDir + "/1Test_720x720_4.mp4";

    /**
     * 4096 * 1024 = 4,194,304 bits per second.
     */
    public final int bitRate = 4096 * 1024; /** 视频比特率(bps) */
    public final int iFrameInterval = 1;    /** 关键帧间隔(s) */
    public final String outputPath;         /** 输出文件路径 */
    public final String mimeType;           /** 视频编码 MIME 类型 */


    private static volatile ExportConfig instance = null;

    /**
     * Double-checked locking: the volatile field is read once without the lock for the fast path,
     * then checked again inside the lock so that concurrent first callers create only one
     * instance.
     */
    public static ExportConfig getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new ExportConfig();
                }
            }
        }
        return instance;
    }
    private static final Object instanceLock = new Object();

    private ExportConfig() {
        outputPath = defaultOutputPath;
        int numCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo codecInfo = null;
        String type = null;
        for (int i = 0; i < numCodecs; i++) {
            // A failure while reading one codec entry skips that entry instead of ending the scan.
            try {
                codecInfo = MediaCodecList.getCodecInfoAt(i);
            } catch (Exception e) {
                codecInfo = null;
            }
            if (codecInfo == null) {
                continue;
            }
            // 不是编码器，则跳过
            if (!codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                // type can only ever be set to the AVC constant, so the loop just records whether
                // any encoder supports it, and it still goes through every remaining codec.
                if (types[j].equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    type = types[j];
                }
            }
        }
        if (type == null) {
            throw new UnsupportedOperationException(String.format("Not support MIME: %s", MediaFormat.MIMETYPE_VIDEO_AVC)); 
        } else {
            mimeType = type;
        }
    }
}
