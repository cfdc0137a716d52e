// Stand-in for the player SDK's KSYMediaPlayer, which cannot be had (see the class comment below).
package com.ksyun.media.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Surface;

import org.jcodec.codecs.aac.AACDecoder;
import org.jcodec.common.AudioCodecMeta;
import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.SeekableDemuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.ByteBufferSeekableByteChannel;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.AudioBuffer;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Rational;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the player SDK's KSYMediaPlayer, a closed native player (a device here). It reads
 * an MP4 file's tracks with jcodec: size, pixel aspect, rotation, duration and frame rate. Once
 * started, a thread of its own delivers every video frame at its time (drawn blank into the
 * Surface, and as a blank I420 frame into a buffer handed over by addVideoRawBuffer) and the
 * audio as 16-bit PCM (PCM tracks as they are, AAC decoded by jcodec, other codecs as silence),
 * scaled by the volume and silent when muted. It honours playable ranges, speed, looping and
 * seeks. Pictures are not decoded. Callbacks come on the player's threads.
 */
public class KSYMediaPlayer implements IMediaPlayer {
    /** Sample format of the PCM callback: 16-bit signed, native order. */
    private static final int SAMPLE_FMT_S16 = 1;
    /** Pixel format of the raw video callback: I420. */
    private static final int PIX_FMT_I420 = 0;
    private static final int MEDIA_ERROR_UNKNOWN = 1;
    /** Info code that carries the video's rotation in degrees. */
    private static final int MEDIA_INFO_VIDEO_ROTATION_CHANGED = 10001;

    public enum KSYDecodeMode {
        KSY_DECODE_MODE_SOFTWARE, KSY_DECODE_MODE_HARDWARE, KSY_DECODE_MODE_AUTO
    }

    public interface OnAudioPCMListener {
        /** pts is the time at the end of the buffer, in ms. */
        void onAudioPCMAvailable(IMediaPlayer mp, ByteBuffer buffer, long pts, int channelCount,
                                 int sampleRate, int sampleFormat);
    }

    public interface OnVideoRawDataListener {
        void onVideoRawDataAvailable(IMediaPlayer mp, byte[] data, int size, int width,
                                     int height, int format, long pts);
    }

    /** Pictures reach the app through the Surface here; this listener is kept, never called. */
    public interface OnVideoTextureListener {
        void onVideoTextureAvailable(IMediaPlayer mp, int textureId, long pts);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public KSYMediaPlayer build() {
            return new KSYMediaPlayer();
        }
    }

    public static class MediaInfo {
        public KSYMediaMeta mMeta = new KSYMediaMeta();
    }

    private final Object lock = new Object();
    private String path;
    private FileDescriptor fd;
    private long fdOffset;
    private long fdLength;
    /** Raised by every prepare, stop and reset: a thread whose number is old ends quietly. */
    private volatile int generation;
    private volatile boolean prepared;
    private volatile boolean playing;
    private volatile long pendingSeek = -1;
    private KSYDecodeMode decodeMode = KSYDecodeMode.KSY_DECODE_MODE_AUTO;
    private boolean autoPlay = true;
    private volatile boolean looping;
    private volatile float speed = 1.0f;
    private volatile float leftVolume = 1.0f;
    private volatile float rightVolume = 1.0f;
    private volatile int mute;
    private volatile long rangeStart = -1;
    private volatile long rangeEnd = -1;
    private volatile Surface surface;
    private final LinkedBlockingQueue<byte[]> rawBuffers = new LinkedBlockingQueue<>();
    private int width;
    private int height;
    private int sarNum = 1;
    private int sarDen = 1;
    private long duration;
    private MediaInfo mediaInfo = new MediaInfo();

    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnBufferingUpdateListener bufferingListener;
    private OnSeekCompleteListener seekListener;
    private OnVideoSizeChangedListener sizeListener;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;
    private volatile OnAudioPCMListener pcmListener;
    private volatile OnVideoRawDataListener rawListener;
    private OnVideoTextureListener textureListener;

    private KSYMediaPlayer() {
    }

    public void setDataSource(String path) throws IOException {
        this.path = path;
        this.fd = null;
    }

    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        this.fd = fd;
        this.fdOffset = offset;
        this.fdLength = length;
        this.path = null;
    }

    public void prepareAsync() {
        final int gen = newGeneration();
        new Thread(new Runnable() {
            @Override
            public void run() {
                prepare(gen);
            }
        }, "KSYMediaPlayer-prepare").start();
    }

    public void start() {
        synchronized (lock) {
            if (!prepared || playing) {
                return;
            }
            playing = true;
            final int gen = generation;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    play(gen);
                }
            }, "KSYMediaPlayer-play").start();
        }
    }

    /** Reported through OnSeekCompleteListener once playback has moved there. */
    public void seekTo(long msec) {
        pendingSeek = msec;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public void stop() {
        newGeneration();
        playing = false;
    }

    public void reset() {
        stop();
        prepared = false;
        path = null;
        fd = null;
        rangeStart = rangeEnd = -1;
        pendingSeek = -1;
        rawBuffers.clear();
    }

    public void release() {
        reset();
        surface = null;
        preparedListener = null;
        completionListener = null;
        errorListener = null;
        infoListener = null;
        pcmListener = null;
        rawListener = null;
    }

    private int newGeneration() {
        synchronized (lock) {
            generation++;
            lock.notifyAll();
            return generation;
        }
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public int getVideoWidth() {
        return width;
    }

    @Override
    public int getVideoHeight() {
        return height;
    }

    @Override
    public int getVideoSarNum() {
        return sarNum;
    }

    @Override
    public int getVideoSarDen() {
        return sarDen;
    }

    public long getDuration() {
        return duration;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    /**
     * Here the mode is only stored for getDecodeMode and nothing reads it during playback, whereas
     * the SDK's player chooses software or hardware decoding by it.
     */
    public void setDecodeMode(KSYDecodeMode mode) {
        decodeMode = mode;
    }

    public KSYDecodeMode getDecodeMode() {
        return decodeMode;
    }

    public void shouldAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setSpeed(float speed) {
        if (speed > 0) {
            this.speed = speed;
        }
    }

    public void setVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;
    }

    /** A non-zero value mutes the PCM output. */
    public void setPlayerMute(int mute) {
        this.mute = mute;
    }

    /** Plays only from start to end (ms) of the file, from the next start or loop on. */
    public void setPlayableRanges(long start, long end) {
        rangeStart = start;
        rangeEnd = end;
    }

    /** Buffering settings: a local file needs no buffering, so these change nothing. */
    public void enableFastPlayMode(boolean enable) {
    }

    public void setBufferTimeMax(float seconds) {
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void addVideoRawBuffer(byte[] buffer) {
        if (buffer != null) {
            rawBuffers.offer(buffer);
        }
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        preparedListener = l;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        completionListener = l;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
        bufferingListener = l;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
        seekListener = l;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
        sizeListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        errorListener = l;
    }

    public void setOnInfoListener(OnInfoListener l) {
        infoListener = l;
    }

    public void setOnAudioPCMAvailableListener(OnAudioPCMListener l) {
        pcmListener = l;
    }

    public void setVideoRawDataListener(OnVideoRawDataListener l) {
        rawListener = l;
    }

    public void setOnVideoTextureListener(OnVideoTextureListener l) {
        textureListener = l;
    }

    private MP4Demuxer open() throws IOException {
        if (fd != null) {
            ByteBuffer buf = ByteBuffer.allocate((int) fdLength);
            FileChannel ch = new FileInputStream(fd).getChannel();
            while (buf.hasRemaining() && ch.read(buf, fdOffset + buf.position()) > 0) {
            }
            buf.flip();
            return MP4Demuxer.createMP4Demuxer(ByteBufferSeekableByteChannel.readFromByteBuffer(buf));
        }
        if (path == null) {
            throw new IOException("no data source");
        }
        return MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(new File(path)));
    }

    private static DemuxerTrack first(List<DemuxerTrack> tracks) {
        return tracks.isEmpty() ? null : tracks.get(0);
    }

    private void prepare(int gen) {
        int rotation = 0;
        try {
            MP4Demuxer demuxer = open();
            DemuxerTrack video = first(demuxer.getVideoTracks());
            DemuxerTrack audio = first(demuxer.getAudioTracks());
            if (video == null && audio == null) {
                throw new IOException("no stream");
            }
            MediaInfo info = new MediaInfo();
            width = height = 0;
            duration = 0;
            if (video != null) {
                DemuxerTrackMeta meta = video.getMeta();
                VideoCodecMeta vm = meta.getVideoCodecMeta();
                width = vm.getSize().getWidth();
                height = vm.getSize().getHeight();
                Rational par = vm.getPixelAspectRatio();
                sarNum = par != null ? par.getNum() : 1;
                sarDen = par != null ? par.getDen() : 1;
                if (meta.getOrientation() != null) {
                    rotation = meta.getOrientation().ordinal() * 90;
                }
                duration = (long) (meta.getTotalDuration() * 1000);
                info.mMeta.mVideoStream = new Bundle();
                info.mMeta.mVideoStream.putInt("fps_num", meta.getTotalFrames() * 1000);
                info.mMeta.mVideoStream.putInt("fps_den", (int) duration);
            }
            if (audio != null) {
                duration = Math.max(duration, (long) (audio.getMeta().getTotalDuration() * 1000));
            }
            mediaInfo = info;
            demuxer.close();
        } catch (Exception e) {
            if (gen == generation) {
                error(MEDIA_ERROR_UNKNOWN, PlayerErrorConstants.MEDIA_ERROR_IO);
            }
            return;
        }
        if (gen != generation) {
            return;
        }
        prepared = true;
        if (sizeListener != null && width > 0) {
            sizeListener.onVideoSizeChanged(this, width, height, sarNum, sarDen);
        }
        if (infoListener != null) {
            infoListener.onInfo(this, MEDIA_INFO_VIDEO_ROTATION_CHANGED, rotation);
        }
        if (bufferingListener != null) {
            bufferingListener.onBufferingUpdate(this, 100);
        }
        if (preparedListener != null) {
            preparedListener.onPrepared(this);
        }
        if (autoPlay) {
            start();
        }
    }

    private void error(int what, int extra) {
        playing = false;
        boolean handled = errorListener != null && errorListener.onError(this, what, extra);
        if (!handled && completionListener != null) {
            completionListener.onCompletion(this);
        }
    }

    private static Packet next(DemuxerTrack track) throws IOException {
        return track == null ? null : track.nextFrame();
    }

    private static long ms(Packet p) {
        return p.getPts() * 1000 / p.getTimescale();
    }

    private void play(int gen) {
        MP4Demuxer demuxer = null;
        try {
            demuxer = open();
            SeekableDemuxerTrack video = (SeekableDemuxerTrack) first(demuxer.getVideoTracks());
            SeekableDemuxerTrack audio = (SeekableDemuxerTrack) first(demuxer.getAudioTracks());
            AudioOut out = audio != null ? new AudioOut(audio.getMeta()) : null;
            long pos = Math.max(rangeStart, 0);
            boolean seeked = false;
            while (gen == generation) {
                if (pendingSeek >= 0) {
                    pos = pendingSeek;
                    pendingSeek = -1;
                    seeked = true;
                }
                if (video != null) {
                    video.seek(pos / 1000.0);
                }
                if (audio != null) {
                    audio.seek(pos / 1000.0);
                }
                Packet v = next(video);
                Packet a = next(audio);
                long clock = System.nanoTime() / 1000000;
                if (seeked && seekListener != null) {
                    seekListener.onSeekComplete(this);
                }
                seeked = false;
                while (gen == generation && pendingSeek < 0) {
                    boolean isVideo = a == null || (v != null && ms(v) <= ms(a));
                    Packet p = isVideo ? v : a;
                    if (p == null || (rangeEnd > rangeStart && rangeStart >= 0 && ms(p) > rangeEnd)) {
                        break;
                    }
                    long pts = ms(p);
                    if (!waitUntil(gen, clock + (long) ((pts - pos) / speed))) {
                        continue;
                    }
                    if (isVideo) {
                        deliverVideo(pts);
                        v = next(video);
                    } else {
                        deliverAudio(out, p, pts);
                        a = next(audio);
                    }
                }
                if (gen != generation || pendingSeek >= 0) {
                    continue;
                }
                if (looping) {
                    pos = Math.max(rangeStart, 0);
                    continue;
                }
                playing = false;
                if (completionListener != null) {
                    completionListener.onCompletion(this);
                }
                return;
            }
        } catch (Exception e) {
            if (gen == generation) {
                error(MEDIA_ERROR_UNKNOWN, PlayerErrorConstants.MEDIA_ERROR_IO);
            }
        } finally {
            NIOUtils.closeQuietly(demuxer);
        }
    }

    /** Returns false when woken early by a stop or a seek. */
    private boolean waitUntil(int gen, long timeMs) throws InterruptedException {
        synchronized (lock) {
            long now;
            while ((now = System.nanoTime() / 1000000) < timeMs) {
                if (gen != generation || pendingSeek >= 0) {
                    return false;
                }
                lock.wait(timeMs - now);
            }
        }
        return gen == generation && pendingSeek < 0;
    }

    private void deliverVideo(long pts) {
        Surface s = surface;
        if (s != null) {
            try {
                Canvas canvas = s.lockCanvas(null);
                canvas.drawColor(Color.BLACK);
                s.unlockCanvasAndPost(canvas);
            } catch (Exception e) {
                // a released surface takes no more frames
            }
        }
        OnVideoRawDataListener l = rawListener;
        byte[] buf;
        int size = width * height * 3 / 2;
        if (l != null && size > 0 && (buf = rawBuffers.poll()) != null) {
            if (buf.length < size) {
                rawBuffers.offer(buf);
                return;
            }
            Arrays.fill(buf, 0, width * height, (byte) 16);
            Arrays.fill(buf, width * height, size, (byte) 128);
            l.onVideoRawDataAvailable(this, buf, size, width, height, PIX_FMT_I420, pts);
        }
    }

    private void deliverAudio(AudioOut out, Packet p, long pts) throws IOException {
        OnAudioPCMListener l = pcmListener;
        if (l == null) {
            return;
        }
        ByteBuffer pcm = out.toPcm(p);
        int samples = pcm.remaining() / 2 / out.channels;
        boolean silent = mute != 0;
        for (int i = pcm.position(); i + 1 < pcm.limit(); i += 2) {
            float vol = silent ? 0 : ((i / 2) % out.channels == 0 ? leftVolume : rightVolume);
            if (vol != 1.0f) {
                int v = (int) (pcm.getShort(i) * vol);
                pcm.putShort(i, (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v)));
            }
        }
        l.onAudioPCMAvailable(this, pcm, pts + samples * 1000L / out.sampleRate, out.channels,
                out.sampleRate, SAMPLE_FMT_S16);
    }

    /** Turns audio packets into 16-bit native-order PCM. */
    private static class AudioOut {
        int channels;
        int sampleRate;
        private boolean pcm16;
        private boolean bigEndian;
        private AACDecoder aac;

        AudioOut(DemuxerTrackMeta meta) {
            AudioCodecMeta am = meta.getAudioCodecMeta();
            channels = am != null && am.getChannelCount() > 0 ? am.getChannelCount() : 1;
            sampleRate = am != null && am.getSampleRate() > 0 ? am.getSampleRate() : 44100;
            if (am != null && am.isPCM()) {
                pcm16 = am.getSampleSize() == 2;
                bigEndian = am.getEndian() == ByteOrder.BIG_ENDIAN;
            } else if (meta.getCodec() == Codec.AAC) {
                try {
                    aac = new AACDecoder(meta.getCodecPrivate());
                } catch (Exception e) {
                    aac = null;
                }
            }
        }

        ByteBuffer toPcm(Packet p) throws IOException {
            ByteBuffer data = p.getData();
            ByteBuffer outBuf;
            if (aac != null) {
                AudioBuffer decoded = aac.decodeFrame(data, ByteBuffer.allocate(8192 * channels));
                data = decoded.getData();
                bigEndian = decoded.getFormat().isBigEndian();
                channels = decoded.getFormat().getChannels();
                sampleRate = decoded.getFormat().getSampleRate();
            } else if (!pcm16) {
                // not decodable here: silence as long as the packet
                int samples = (int) (p.getDuration() * sampleRate / p.getTimescale());
                data = ByteBuffer.allocate(samples * channels * 2);
                bigEndian = false;
            }
            outBuf = ByteBuffer.allocateDirect(data.remaining()).order(ByteOrder.nativeOrder());
            ByteBuffer in = data.duplicate().order(bigEndian ? ByteOrder.BIG_ENDIAN
                    : ByteOrder.LITTLE_ENDIAN);
            while (in.remaining() >= 2) {
                outBuf.putShort(in.getShort());
            }
            outBuf.flip();
            return outBuf;
        }
    }
}
