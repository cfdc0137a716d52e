/*
 * Shows decoded video in a TextureView while also presenting it to player code as a SurfaceHolder.
 * The view registers itself as its own texture listener. When a texture becomes available, it
 * keeps the first SurfaceTexture, wraps it in one Surface, notifies the holder callbacks, and then
 * notifies any outside listener. Size changes and destruction are passed on in the same order.
 * Because destruction returns false, the texture outlives detachment and can be reattached until
 * release() frees it. Scaling mode and rotation become a transform matrix built from the player's
 * video size and sample aspect ratio.
 */
package com.ksyun.media.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import java.util.ArrayList;

/**
 * KSY Media Player Java SDK
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class KSYVideoSurface extends TextureView implements  TextureView.SurfaceTextureListener {

    /**
     * 获取SurfaceHolderProvider接口
     */
    public interface SurfaceHolderProvider extends SurfaceHolder {
        KSYVideoSurface getView();
    }

    /**
     * Mode 1 fits the video inside the view and mode 2 fills the view. Any other value leaves the
     * scale at 1. The default, 1, is used by setRotateDegree until setVideoScalingMode changes it.
     */
    private int scalingMode = 1;
    private int rotateDegree = 0;
    private IMediaPlayer mediaPlayer = null;
    SurfaceTexture surfaceTexture = null;
    SurfaceTextureListener  surfaceTextureListener = null;
    Surface surface = null;
    /**
     * When false, setVideoScalingMode and setRotateDegree return without storing or applying
     * anything. Capture and surface handling are not affected.
     */
    boolean  enabled = true;
    /**
     * Returned by the holder's getView. It is set to null by release().
     */
    private  KSYVideoSurface view = null;

    public  KSYVideoSurface(Context context) {
        super(context);
        view = this;
        // Registers this view with the base class, because the overridden
        // setSurfaceTextureListener only stores the outside listener, which this view calls.
        super.setSurfaceTextureListener(this);
    }

    public  KSYVideoSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        view = this;
        super.setSurfaceTextureListener(this);
    }

    public  KSYVideoSurface(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        view = this;
        super.setSurfaceTextureListener(this);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public  KSYVideoSurface(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        view = this;
        super.setSurfaceTextureListener(this);
    }

    /**
     * Holders registered through getSurfaceHolder. They are guarded by synchronizing on this list,
     * because addCallback and removeCallback may run on other threads.
     */
    private final ArrayList<SurfaceHolder.Callback> callbacks = new ArrayList<SurfaceHolder.Callback>();

    /**
     * The mode is stored even when mp is null. It is only applied now, if a player is given, or on
     * the next setRotateDegree with a player.
     */
    public void setVideoScalingMode(IMediaPlayer mp, int mode) {
        if(!enabled){
            return;
        }
        Log.w("KSYMediaPlayer", "setVideoScalingMode");
        this.scalingMode = mode;
        if (mp != null) {
            int videoWidth = mp.getVideoWidth();
            int videoHeight = mp.getVideoHeight();
            int sarDen = mp.getVideoSarDen();
            applyTransform(videoWidth, videoHeight,
                           mp.getVideoSarNum(), sarDen,
                           mode, rotateDegree);
        }
    }

    /**
     * Returns false only when video is disabled. The degree is kept and combined with the stored
     * scaling mode.
     */
    public boolean setRotateDegree(IMediaPlayer mp, int degree){
        if(!enabled){
            return false;
        }
        Log.w("KSYMediaPlayer", "setRotateDegree");
        this.rotateDegree = degree;
        if (mp != null) {
            int videoWidth = mp.getVideoWidth();
            int videoHeight = mp.getVideoHeight();
            int sarDen = mp.getVideoSarDen();
            applyTransform(videoWidth, videoHeight,
                    mp.getVideoSarNum(), sarDen,
                    scalingMode, degree);
        }
        return true;
    }

    /**
     * TextureView stretches the frame to the whole view, so sx and sy first undo that stretch, and
     * scale then resizes the true frame. Example: a 1280x720 video in a 1080x1920 view gives
     * sx≈1.185 and sy=0.375. Mode 1 picks scale=min(0.84375, 2.667)=0.84375, giving a final 1.0 by
     * 0.316, which is a 1080x607.5 picture centred vertically. A zero video size returns early,
     * leaving the previous transform in place.
     */
    private void applyTransform(int videoWidth, int videoHeight,
                                int sarNum, int sarDen,
                                int mode, int degree) {
        if (videoWidth == 0 || videoHeight == 0)
            return;
        float sx = 1.0f;
        float sy = 1.0f;
        float scale = 1.0f;
        float ow = videoWidth;
        float oh = videoHeight;
        float dw = getWidth();
        float dh = getHeight();
        int pivotX = (int)(dw / 2f);
        int pivotY = (int)(dh / 2f);
        // get scale for full screen
        sx = ow / dw;
        // sx and sy use the decoded size before the aspect-ratio correction. The correction only
        // affects the fit and fill choice below.
        sy = oh / dh;
        // for sar
        if(sarNum > 0 && sarDen > 0) {
            // Integer arithmetic truncates here. For example, 720 with a ratio of 4/3 gives 960.
            videoWidth = (videoWidth * sarNum / sarDen);
        }
        // for rotate
        if((degree / 90) % 2 != 0) {
            videoWidth = videoHeight;
            videoHeight = (int) ow;
            if (sarNum > 0 && sarDen > 0) {
                videoHeight = (videoHeight * sarNum / sarDen);
            }
        }
        // for scaling Mode
        switch (mode){
            case 1: {
                // fit inside the view
                scale = Math.min(dw / videoWidth, dh / videoHeight);
                break;
            }
            case 2: {
                // fill the view, cropping the overflow
                scale = Math.max(dw / videoWidth, dh / videoHeight);
                break;
            }
            default: {
                break;
            }
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale * sx, scale * sy, pivotX, pivotY);
        // Scaling comes before rotation, and both use the view centre as the pivot, so the rotated
        // picture stays centred.
        matrix.postRotate(degree, pivotX, pivotY);
        setTransform(matrix);
    }

    /**
     * Frees the kept texture and its Surface. After this, onSurfaceTextureAvailable adopts the
     * next texture it receives, and getView returns null.
     */
    public void release(){
        // release surfaceTexture
        if(surfaceTexture != null){
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        view = null;
    }

    public void reset(){

    }

    /**
     * Re-registers this view as the base-class listener. If the view currently has no texture, it
     * puts the kept one back. setSurfaceTexture needs API 16, so older devices skip the reattach.
     */
    public void restoreSurfaceTexture(){
        super.setSurfaceTextureListener(this);
        if(!super.isAvailable()
                && surfaceTexture != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)){
            super.setSurfaceTexture(surfaceTexture);
        }
    }

    /**
     * Copies the list under its lock, so a callback can add or remove holders while the loops
     * below iterate without a concurrent modification error.
     */
    private SurfaceHolder.Callback[] getSurfaceCallbacks () {
        SurfaceHolder.Callback[] callbacks;
        synchronized (this.callbacks) {
            callbacks = new SurfaceHolder.Callback[this.callbacks.size()];
            this.callbacks.toArray(callbacks);
        }
        Log.w("KSYMediaPlayer", "getSurfaceCallbacks "
                + callbacks);
        return callbacks;
    }


    @Override
    public void setSurfaceTextureListener (TextureView.SurfaceTextureListener listener) {
        surfaceTextureListener = listener;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Log.w("KSYMediaPlayer", "onSurfaceTextureAvailable");
        // The first SurfaceTexture is kept until release(). When the view gets a new one later, the saved one is
        // put back on API 16+, where setSurfaceTexture exists, so the player keeps drawing into
        // the same Surface.
        if(this.surfaceTexture != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)) {
            super.setSurfaceTexture(this.surfaceTexture);
        }else if(this.surfaceTexture == null){
            this.surfaceTexture = surfaceTexture;
        }
        // The Surface is created once and reused while its texture is kept, so the player and the
        // holder's getSurface keep one object.
        if (this.surface == null) {
            this.surface = new Surface(this.surfaceTexture);
        }
        for (SurfaceHolder.Callback callback : getSurfaceCallbacks()) {
            Log.w("KSYMediaPlayer", "before callback surfaceCreated");
            callback.surfaceCreated (surfaceHolder);
        }
        if (surfaceTextureListener != null) {
            // The outside listener receives the kept texture, which may differ from the one the
            // framework passed in.
            surfaceTextureListener.onSurfaceTextureAvailable(this.surfaceTexture, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Log.w("KSYMediaPlayer", "onSurfaceTextureSizeChanged");
        for (SurfaceHolder.Callback callback : getSurfaceCallbacks()) {
            // The format is always reported as 0, because this holder has no pixel format.
            callback.surfaceChanged (surfaceHolder, 0, width, height);
        }
        if (surfaceTextureListener != null) {
            surfaceTextureListener.onSurfaceTextureSizeChanged(surfaceTexture, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Log.w("KSYMediaPlayer", "onSurfaceTextureDestroyed");
        for (SurfaceHolder.Callback callback : getSurfaceCallbacks()) {
            callback.surfaceDestroyed (surfaceHolder);
        }
        if (surfaceTextureListener != null) {
            surfaceTextureListener.onSurfaceTextureDestroyed(surfaceTexture);
        }
        // Returning false tells TextureView not to release the SurfaceTexture. That lets it be
        // reattached later, and leaves freeing it to release().
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // Frame updates go only to the outside listener. Holder callbacks have no matching event.
        if (surfaceTextureListener != null) {
            surfaceTextureListener.onSurfaceTextureUpdated(surfaceTexture);
        }
    }

    public void setVideoEnabled(boolean isEnable){
        enabled = isEnable;
    }
    /**
     * Returns null when there is no player, no known video size, or no bitmap. Otherwise it
     * rescales the view-sized capture to the video's pixel size. For example, a 1080x1920 capture
     * of a 1280x720 video is scaled by about 1.185 by 0.375.
     */
    public Bitmap captureFrame(IMediaPlayer mp)
    {
        int videoWidth = 0;
        int videoHeight = 0;
        float dx = 1.0f;
        float dy = 1.0f;
        if (mp != null) {
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
        }
        if(videoHeight == 0 || videoWidth == 0){
            return null;
        }
        Bitmap raw = super.getBitmap();
        if(raw == null){
            return null;
        }
        int dw = raw.getWidth();
        int dh = raw.getHeight();
        int dpx = videoWidth / 2;
        int dpy = videoHeight / 2;
        // for transform from non-square pixels
        dx = (float)videoWidth / dw;
        dy = (float)videoHeight/ dh;

        Matrix matrix = new Matrix();
            matrix.postScale(dx, dy, dpx, dpy);
        Bitmap bmp = Bitmap.createBitmap(raw, 0, 0, dw, dh, matrix, false);
        // createBitmap can hand back the source itself, such as when the sizes already match.
        // Recycling it then would break the returned bitmap, so only a distinct source is
        // recycled.
        if(bmp.equals(raw)){
            return bmp;
        }
        raw.recycle();
        return  bmp;
    }

    public SurfaceHolderProvider getSurfaceHolder () {
        return surfaceHolder;
    }

    /**
     * Returns the same Surface as the holder's getSurface. It is null before the first available
     * texture and after release().
     */
    public Surface getSurface2 () {
        return surface;
    }

    /**
     * Adapter that lets code expecting a SurfaceHolder register lifecycle callbacks and fetch the
     * Surface. Methods that would need a real SurfaceView only log a warning and return true, null
     * or nothing.
     */
    private final SurfaceHolderProvider surfaceHolder = new SurfaceHolderProvider() {

        @Override
        public void addCallback (SurfaceHolder.Callback callback) {
            synchronized (callbacks) {
                // Duplicates are ignored, so each holder is notified once per event.
                if (!callbacks.contains(callback)) {
                    callbacks.add (callback);
                }
            }
        }

        @Override
        public void removeCallback (SurfaceHolder.Callback callback) {
            synchronized (callbacks) {
                callbacks.remove (callback);
            }
        }

        @Override
        public boolean isCreating () {
            Log.w("KSYMediaPlayer", "unsupport this method");
            return true;
        }

        @Override
        public void setType (int type) {
            Log.w("KSYMediaPlayer", "unsupport this method");
        }

        @Override
        public void setFixedSize (int width, final int height) {
            Log.w("KSYMediaPlayer", "unsupport this method");
        }

        @Override
        public void setSizeFromLayout () {
            Log.w("KSYMediaPlayer", "unsupport this method");
        }

        @Override
        public void setFormat (int format) {
            Log.w("KSYMediaPlayer", "unsupport this method");
        }

        @Override
        public void setKeepScreenOn (boolean screenOn) {
            Log.w("KSYMediaPlayer", "unsupport this method");
        }

        @Override
        public Canvas lockCanvas () {
            Log.w("KSYMediaPlayer", "unsupport this method");
            return null;
        }

        @Override
        public Canvas lockCanvas (Rect dirty) {
            Log.w("KSYMediaPlayer", "unsupport this method");
            return null;
        }

        @Override
        public void unlockCanvasAndPost (Canvas canvas) {
            Log.w("KSYMediaPlayer", "unsupport this method");
        }

        @Override
        public Rect getSurfaceFrame () {
            Log.w("KSYMediaPlayer", "unsupport this method");
            return null;
        }

        @Override
        public Surface getSurface () {
            return KSYVideoSurface.this.surface;
        }

        @Override
        public KSYVideoSurface getView () {
            Log.w("KSYMediaPlayer", "getView");
            return KSYVideoSurface.this.view;
        }
    };
}
