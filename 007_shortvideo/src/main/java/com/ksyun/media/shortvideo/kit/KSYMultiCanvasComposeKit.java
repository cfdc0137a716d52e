/*
 * Composes several videos and pictures onto one canvas and writes the result to an output path.
 * start copies the caller's MediaInfo list. After prepareOutput succeeds, prepare wires each video
 * decoder into the audio and video mixers at the sink pin given by its z_order, optionally through
 * editFilter, and wires each picture into the video mixer; the decoders do not auto-start.
 * finishedCount counts each picture at once and each video when its demuxer prepares. When it
 * equals the item count, the longest video becomes the mixers' main input and, unless stopped, all
 * sources start; info and errors reach the caller on the main handler.
 */
package com.ksyun.media.shortvideo.kit;

import android.content.Context;
import android.util.Log;

import com.ksyun.media.shortvideo.capture.AVDecoderCapture;
import com.ksyun.media.shortvideo.capture.PictureCapture;
import com.ksyun.media.shortvideo.utils.AuthInfoManager;
import com.ksyun.media.shortvideo.utils.ShortVideoConstants;
import com.ksyun.media.streamer.framework.ImgTexFrame;

import java.util.LinkedList;
import java.util.List;

/**
 * 多画面合成类，支持视频和图片
 */
public class KSYMultiCanvasComposeKit extends MultiCanvasComposeBase {

    private static final String TAG = "KSYMultiCanvasKit";
    private static final boolean DEBUG = false;

    public static final int MEDIA_TYPE_VIDEO = 0;
    public static final int MEDIA_TYPE_BITMAP = 1;

    private MediaInfo[] mediaInfos;
    /**
     * Goes up once per picture in prepare and once per video on INFO_DEMUXER_PREPARED; reset to 0
     * on each prepare.
     */
    private int finishedCount;//解码器完成的个数
    private long maxDuration = 0;//最长视频的时间
    /**
     * Stays -1 until a video reports a duration above maxDuration; getProgress returns 0 while it
     * is -1.
     */
    private int longestIndex = -1;//最长视频的index
    /**
     * Holds the longest video's z_order, which becomes the main sink pin of both mixers.
     */
    private int longestPinIndex = -1;//最长视频的pin index
    private OnInfoListener infoListener;
    private OnErrorListener errorListener;
    private String outputPath;//输出路径
    private List<PictureCapture> imageSources;//图片生成器

    /**
     * Media信息类
     */
    public static class MediaInfo {
        public String path;//指定路径

        public float leftVolume = 1f;//左音量
        public float rightVolume = 1f;//右音量

        // MV输出时
        public float x = 0;//(该视频图像区域在画布中的百分比) 左
        public float y = 0;//(该视频图像区域在画布中的百分比) 下
        public float w = 1.0f;//(该视频图像区域在画布中的百分比) 宽
        public float h = 1.0f;//(该视频图像区域在画布中的百分比) 高
        public float alpha = 1.0f;// 视频图像透明度

        /**
         * Used as the sink pin index on both mixers and as the index for the item's render rect
         * and volume.
         */
        public int z_order;

        public int type = MEDIA_TYPE_VIDEO;//视频／图片绘制

        /**
         * When true, the video passes through editFilter before the video mixer; audio is
         * connected directly either way.
         */
        public boolean isEdit = false;


        public MediaInfo() {
        }

        public MediaInfo(String path, float leftVolume, float rightVolume, float x, float y,
                         float w, float h, float alpha, int z_order, int type) {
            this.path = path;
            this.leftVolume = leftVolume;
            this.rightVolume = rightVolume;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.alpha = alpha;
            this.z_order = z_order;
            this.type = type;
        }

        /**
         * Copies all eleven fields, including isEdit, which the ten-argument constructor leaves
         * false.
         */
        void copy(MediaInfo info) {
            this.x = info.x;
            this.y = info.y;
            this.w = info.w;
            this.h = info.h;
            this.alpha = info.alpha;
            this.z_order = info.z_order;
            this.path = info.path;
            this.type = info.type;
            this.leftVolume = info.leftVolume;
            this.rightVolume = info.rightVolume;
            this.isEdit = info.isEdit;
        }
    }


    public KSYMultiCanvasComposeKit(Context context) {
        super(context);
        // The two listener fields are set by field initializers, so they are non-null by the time
        // the constructor body registers them.
        super.setOnBaseErrorListener(mComposeErrorListener);
        super.setOnBaseInfoListener(mComposeInfoListener);
        audioMixer.setBlockingMode(true);
    }

    /**
     *
     * @param list 即将合成的素材列表
     * @param path 合成路径
     */
    public void start(List<MediaInfo> list, String path) {
        // Without the multi-canvas feature nothing is prepared, and the error listener receives
        // what = -1.
        if(AuthInfoManager.getInstance().checkAuthFeature(AuthInfoManager.FEA_MULTI_CANVAS)){
            mediaInfos = new MediaInfo[list.size()];
            outputPath = path;
            for (int i = 0; i < list.size(); i++) {
                MediaInfo info = list.get(i);
                MediaInfo infoCopy = new MediaInfo();
                // Each entry is copied, so changes to the caller's items after start do not affect
                // this compose.
                infoCopy.copy(info);
                mediaInfos[i] = infoCopy;
            }
            prepare();
        }
        else {
            Log.e(TAG,"auth failed");
            //未授权
            notifyError(-1,0);
        }

    }

    public void stop(){
        // Composing stops first, then each picture source is stopped; release likewise frees the
        // pictures before super.release().
        stopCompose();
        if(imageSources!=null) {
            for (PictureCapture imageCapture : imageSources) {
                imageCapture.stop();
            }
        }
    }

    @Override
    public void release() {
        if(imageSources!=null) {
            for (PictureCapture imageCapture : imageSources) {
                imageCapture.release();
            }
        }
        super.release();
    }

    /**
     * Progress follows the longest video, whose decoder is set as the main one. Values above 100
     * are capped. It is 0 until a video decoder has prepared.
     */
    public float getProgress() {
        if (longestIndex < 0) {
            return 0;
        }
        AVDecoderCapture longestDecoder = decoderSources.get(longestIndex).avDecoder;
        float progress = longestDecoder.getProgress();
        if(progress>100) {
            progress=100;
        }
        return progress;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    private void prepare() {
        Log.d(TAG, "do Prepare");
        int decoderTotal = mediaInfos.length;
        if (decoderSources == null) {
            decoderSources = new LinkedList<MultiCanvasComposeBase.DecoderSource>();
        } else {
            decoderSources.clear();
            // decoderCount is reset along with the list, because each decoder listener's index is
            // derived from it.
            decoderCount = 0;
        }

        if (imageSources == null) {
            imageSources = new LinkedList<PictureCapture>();
        } else {
            imageSources.clear();
        }

        // Per-run state is reset before any decoder can report back.
        maxDuration = 0;
        longestIndex = -1;
        longestPinIndex = -1;
        finishedCount = 0;

        initCompose();

        // If prepareOutput fails, no sources are created and nothing starts.
        if (prepareOutput(outputPath,AuthInfoManager.FEA_MULTI_CANVAS)) {
            for (int i = 0; i < decoderTotal; i++) {
                MediaInfo info = mediaInfos[i];
                if(info.type == MEDIA_TYPE_VIDEO) {
                    MultiCanvasComposeBase.DecoderSource decoderCapture = addDecoderSource(false);
                    decoderCapture.setSrcUrl(info.path);
                    if(!info.isEdit) {
                        decoderCapture.getAudioSrcPin().connect(audioMixer.getSinkPin(info.z_order));
                        decoderCapture.getVideoSrcPin().connect(videoMixer.getSinkPin(info.z_order));
                    }else{
                        decoderCapture.getAudioSrcPin().connect(audioMixer.getSinkPin(info.z_order));
                        // editFilter's output is disconnected first, then the filter is placed
                        // between this decoder and its mixer pin.
                        editFilter.getSrcPin().disconnect(false);
                        decoderCapture.getVideoSrcPin().connect(editFilter.getSinkPin());
                        editFilter.getSrcPin().connect(videoMixer.getSinkPin(info.z_order));
                    }
                    // x, y, w, h and alpha go to the mixer's rect for this z_order, and the
                    // volumes go to the same pin.
                    videoMixer.setRenderRect(info.z_order,info.x, info.y, info.w, info.h, info.alpha);
                    setAudioVolume(info.z_order, info.leftVolume, info.rightVolume);
                    // The listener keeps decoderCount - 1 as its index into decoderSources and the
                    // z_order as its mixer pin.
                    decoderCapture.avDecoder.setAVDecoderListener(new DecoderListener(decoderCount-1, info.z_order));
                    // With auto-start off the decoder only prepares here; startDecoders starts
                    // them all together once every item is ready.
                    decoderCapture.avDecoder.setAutoStart(false);
                    decoderCapture.avDecoder.setDataSource(info.path);
                }else{
                    // Pictures need no preparing, so each counts as finished at once; they start
                    // together with the decoders.
                    finishedCount++;
                    PictureCapture imageCapture = new PictureCapture(context, glRender, info.path);
                    imageSources.add(imageCapture);
                    imageCapture.getSrcPin().connect(videoMixer.getSinkPin(info.z_order));
                }

            }

        }
    }

    private void startDecoders() {
        for (MultiCanvasComposeBase.DecoderSource decoderCapture : decoderSources) {
            // Auto-start is turned back on before start() is called for each decoder.
            decoderCapture.avDecoder.setAutoStart(true);
            decoderCapture.avDecoder.start();
        }
    }

    private class DecoderListener implements AVDecoderCapture.AVDecoderListener {
        private int decoderIndex;
        private int pinIndex;

        public DecoderListener(int index, int pinIndex) {
            this.decoderIndex = index;
            this.pinIndex = pinIndex;
        }

        @Override
        public void onInfo(int what, long extra) {
            switch (what) {
                // decoder prepared
                case AVDecoderCapture.INFO_DEMUXER_PREPARED:
                    // Example with videos of 5000 and 8000 and one picture: the picture already
                    // made finishedCount 1, the two prepares raise it to 3, and the 8000 video
                    // ends up as longestIndex whatever order they arrive in.
                    finishedCount++;
                    long duration = decoderSources.get(decoderIndex).avDecoder.getDuration();
                    if (maxDuration < duration) {
                        maxDuration = duration;
                        longestIndex = decoderIndex;
                        longestPinIndex = pinIndex;
                    }
                    // Only the last item to become ready sets the main sink pins; sources start
                    // only if stop was not requested in the meantime.
                    if (finishedCount == mediaInfos.length) {
                        videoMixer.setMainSinkPinIndex(longestPinIndex);
                        audioMixer.setMainSinkPinIndex(longestPinIndex);
                        if (!stopped) {
                            setMainDecoder(decoderSources.get(longestIndex), longestPinIndex);
                            startDecoders();
                            for(PictureCapture imageCapture:imageSources){
                                imageCapture.start();
                            }
                        }
                    }
                    break;
                // decoder reached the end
                case AVDecoderCapture.INFO_MEDIA_STOPPED:
                    // The longest video is the mixers' main input and stays connected. Any other
                    // video, when it ends, pushes one last frame on the GL thread, built from its
                    // video format and the event's extra value, and then both its pins are
                    // disconnected from the mixers.
                    if (!isCurrentDecoder()) {
                        glRender.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                ImgTexFrame frame = new ImgTexFrame(decoderSources.get(decoderIndex).getVideoFormat(),
                                        -1, null, extra);
                                decoderSources.get(decoderIndex).getVideoSrcPin().onFrameAvailable(frame);
                            }
                        });
                        decoderSources.get(decoderIndex).getVideoSrcPin().disconnect(videoMixer.getSinkPin(pinIndex), false);
                        decoderSources.get(decoderIndex).getAudioSrcPin().disconnect(audioMixer.getSinkPin(pinIndex), false);
                    }
                    break;
            }
        }

        @Override
        public void onError(int what, long extra) {
            // A nonzero code also aborts the compose; the error is reported in both cases.
            if (what != 0) {
                abortCompose();
            }
            // The decoder's own code travels as msg under SHORTVIDEO_ERROR_DECODER_ERROR.
            notifyError(ShortVideoConstants.SHORTVIDEO_ERROR_DECODER_ERROR, what);
        }

        private boolean isCurrentDecoder() {
            return (this.decoderIndex == longestIndex);
        }
    }

    public MultiCanvasComposeBase.OnBaseInfoListener mComposeInfoListener = new MultiCanvasComposeBase.OnBaseInfoListener() {
        @Override
        public void onInfo(final int what, String msg) {
            // Base-class events go through the same main-handler posting as this class's own.
            notifyInfo(what, msg);
        }
    };
    public MultiCanvasComposeBase.OnBaseErrorListener mComposeErrorListener = new MultiCanvasComposeBase.OnBaseErrorListener() {
        @Override
        public void onError(final int what, long msg) {
            notifyError(what, msg);
        }
    };

    private void notifyInfo(final int what, final String msg) {
        // Listeners run on the main handler's thread; with no handler the event is dropped, and
        // the listener is read when the runnable runs, not when it is posted.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (infoListener != null)
                        infoListener.onInfo(what, msg);
                }
            });
        }
    }

    private void notifyError(final int error, final long msg) {
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (errorListener != null)
                        errorListener.onError(error, msg);
                }
            });
        }
    }

    public interface OnInfoListener {
        void onInfo(int what, String msg);
    }

    public interface OnErrorListener {
        void onError(int what, long msg);
    }
}
