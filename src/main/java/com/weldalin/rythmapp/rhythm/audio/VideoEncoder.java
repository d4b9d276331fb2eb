/*
 * Builds a hardware H.264 MediaCodec encoder, fed through an input Surface, at the given size.
 * prepare searches the codec list for an AVC encoder that offers the surface color format. It then
 * configures the bitrate, 25 fps and a keyframe every 3 seconds, creates the input surface, starts
 * the codec and notifies the listener. Callers draw onto getInputSurface; signalEndOfStream ends
 * input, and release frees the surface before the parent's release.
 */
package com.weldalin.rythmapp.rhythm.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

/**
 * 硬编码
 * 视频录屏
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class VideoEncoder extends Encoder {
    // color format that this encoder only support.
    protected static int[] colorFormats = {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
    };
    private final int width;
    private final int height;
    private Surface inputSurface;
    public VideoEncoder(MuxerBase muxer, EncoderListener listener, int Width , int height, RecordMode mode) {
        super(muxer, listener, mode);
        this.width = Width;
        this.height = height;
        init();
    }

    private int computeBitrate() {
        int bitrate ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Example: width 720 gives 720*1024*25 = 18,432,000, times 0.07 is 1,290,240, times 3
            // is 3,870,720 bits/s. Below Lollipop the factor is 4, giving 5,160,960. Both are
            // already multiples of 64.
            bitrate = (int) (width * 1024 * 25 * 1 * 0.07f * 3);
        }else{
            bitrate = (int) (width * 1024 * 25 * 1 * 0.07f * 4);
        }
        // Rounds up to the next multiple of 64; for example, 1000 has remainder 40 and becomes
        // 1024.
        int remainder = bitrate % 64;
        if(remainder != 0 ){
            bitrate = bitrate + 64 - remainder ;
        }
        return bitrate;
    }

    /**
     * check whether the color format is supported
     */
    private final static boolean  isSupportedColorFormat(int colorFormat){
        // Only COLOR_FormatSurface is listed, so just that one format matches.
        int count = colorFormats != null ? colorFormats.length : 0;
        for (int i = 0; i < count; i++){
            if (colorFormats[i] == colorFormat){
                return true ;
            }
        }
        return false ;
    }

    /**
     * select color format available on specific codec
     */
    protected final static int selectColorFormat(final MediaCodecInfo codecInfo,String mineType){
        int result = 0 ;
        MediaCodecInfo.CodecCapabilities caps ;
        try {
            // Priority is raised only around the capabilities query. The finally block resets it
            // to NORM_PRIORITY, not to the thread's earlier priority, even if the query throws.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            caps = codecInfo.getCapabilitiesForType(mineType);
        }finally {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

        }
        int colorFormat ;
        for (int i = 0; i < caps.colorFormats.length ; i++ ){
            colorFormat = caps.colorFormats[i] ;
            if (isSupportedColorFormat(colorFormat)){
                result = colorFormat ;
                break;
            }

        }
        // Zero means none of the codec's formats is in colorFormats, and findEncoder then passes
        // over this codec.
        if (result == 0){
            Log.e("MediaVideoEncoder","couldn't find a good color format for "+ codecInfo.getName()+" / "+mineType);
        }
        return result;
    }

    /**
     * select the first codec that match a specific mime type
     */
    protected final static MediaCodecInfo findEncoder(String mimeType){
        // Any exception during the scan is logged and treated as no encoder found.
        try {
            int numCodecs = MediaCodecList.getCodecCount();
            for (int i = 0 ; i < numCodecs ; i ++ ){
                final  MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
                if (codecInfo.isEncoder()){
                    final String[] types = codecInfo.getSupportedTypes();
                    for (int j = 0 ; j < types.length ; j++){
                        if (types[j].equalsIgnoreCase(mimeType)){
                            // A codec is chosen only if it handles the MIME type and also offers
                            // the surface color format. The first such codec in list order wins.
                            if (selectColorFormat(codecInfo,mimeType) > 0){
                                return codecInfo ;
                            }
                        }
                    }
                }

            }
        }catch (Exception ex){
            Log.e("MediaVideoEncoder", "findEncoder:", ex);
        }
        return null;
    }

    @Override
    public boolean isStarted() {
        return super.isStarted();
    }

    /**
     * MediaCodec 初始化
     */
    @Override
    protected void prepare() {
        // Track, end-of-stream and started state are reset before a new codec is built.
        trackIndex = -1;
        endOfStream = false;
        started = false;

        final MediaCodecInfo videoCodecInfo = findEncoder("video/avc");
        // Without an AVC encoder, prepare returns after logging. The encoder field keeps its old
        // value and the listener is not told.
        if (videoCodecInfo == null){
            Log.e("MediaVideoEncoder","Unable to find an appropriate codec for video/avc");
            return;
        }
        final MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, computeBitrate());

        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
        try {
            encoder = MediaCodec.createEncoderByType("video/avc");
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec requires the input surface to be created after configure and before
            // start.
            inputSurface = encoder.createInputSurface();
            encoder.start();
            if (listener != null){
                listener.onPrepared(this);
            }
        } catch (Exception e) {
            // Failures are only logged, so onPrepared is not called when setup throws.
            Log.e("MediaVideoEncoder", "prepare:", e);
        }

    }

    @Override
    protected void release() {
        // The surface is released and cleared first, so getInputSurface returns null after
        // release.
        if (inputSurface != null){
            inputSurface.release() ;
            inputSurface = null ;
        }
        super.release();
    }


    @Override
    protected void signalEndOfStream() {
        try {
            if (encoder != null){
                // A surface-fed encoder ends input with signalEndOfInputStream rather than a
                // flagged buffer. endOfStream is set even if the call throws.
                encoder.signalEndOfInputStream();
            }
        }catch (Exception e){
            e.printStackTrace();

        }
        endOfStream = true ;
    }
    public Surface getInputSurface(){
        return inputSurface;
    }
}
