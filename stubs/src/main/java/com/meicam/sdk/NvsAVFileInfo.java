/*
 * Stand-in: part of a plain replacement for the com.meicam.sdk editing engine, which cannot be had.
 * Written from the callers in KMCShortVideo: only the members they use, working on a plain model.
 */
package com.meicam.sdk;

import org.jcodec.codecs.aac.AACUtils;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Rational;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.boxes.SampleEntry;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

import java.io.File;
import java.util.List;

/** Stream facts of an MP4 file, read with jcodec's demuxer (first video and first audio stream). */
public class NvsAVFileInfo {
    private long duration; // microseconds, the longest stream
    private NvsSize videoSize;
    private NvsRational frameRate;
    private NvsRational pixelAspectRatio;
    private int sampleRate;
    private int channelCount;

    /** The file's info, or null when it is missing or not an MP4 file with a stream. */
    static NvsAVFileInfo read(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        // Only MP4-family files parse here. An MP3 or WAV file ends in the catch or with no tracks
        // and gives null, where the engine's class reports its audio stream.
        try (SeekableByteChannel ch = NIOUtils.readableChannel(new File(path))) {
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(ch);
            NvsAVFileInfo info = new NvsAVFileInfo();
            List<DemuxerTrack> video = demuxer.getVideoTracks();
            List<DemuxerTrack> audio = demuxer.getAudioTracks();
            if (!video.isEmpty()) {
                DemuxerTrackMeta meta = video.get(0).getMeta();
                Size size = meta.getVideoCodecMeta().getSize();
                info.videoSize = new NvsSize(size.getWidth(), size.getHeight());
                info.frameRate = reduce((int) Math.round(meta.getTotalFrames() * 1000 / meta.getTotalDuration()), 1000);
                Rational par = meta.getVideoCodecMeta().getPixelAspectRatio();
                info.pixelAspectRatio = par == null ? new NvsRational(1, 1) : new NvsRational(par.num, par.den);
                info.duration = (long) (meta.getTotalDuration() * 1000000);
            }
            if (!audio.isEmpty()) {
                DemuxerTrackMeta meta = audio.get(0).getMeta();
                info.sampleRate = meta.getAudioCodecMeta().getSampleRate();
                // the AAC configuration holds the real count; the sample entry often says 2
                SampleEntry entry = ((AbstractMP4DemuxerTrack) audio.get(0)).getSampleEntries()[0];
                AACUtils.AACMetadata aac = "mp4a".equals(entry.getFourcc()) ? AACUtils.getMetadata(entry) : null;
                info.channelCount = aac != null ? aac.getFormat().getChannels()
                        : meta.getAudioCodecMeta().getChannelCount();
                info.duration = Math.max(info.duration, (long) (meta.getTotalDuration() * 1000000));
            }
            return video.isEmpty() && audio.isEmpty() ? null : info;
        } catch (Exception e) {
            return null;
        }
    }

    private static NvsRational reduce(int num, int den) {
        int a = num, b = den;
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        return a == 0 ? new NvsRational(num, den) : new NvsRational(num / a, den / a);
    }

    public long getDuration() {
        return duration;
    }

    public int getVideoStreamCount() {
        return videoSize == null ? 0 : 1;
    }

    /**
     * streamIndex is ignored in this method and the stream getters below it: every index gives the
     * first stream's values, while the engine's class answers for the stream at that index.
     */
    public NvsSize getVideoStreamDimension(int streamIndex) {
        return videoSize;
    }

    public NvsRational getVideoStreamFrameRate(int streamIndex) {
        return frameRate;
    }

    public NvsRational getVideoStreamPixelAspectRatio(int streamIndex) {
        return pixelAspectRatio;
    }

    public int getAudioStreamCount() {
        return sampleRate == 0 ? 0 : 1;
    }

    public int getAudioStreamSampleRate(int streamIndex) {
        return sampleRate;
    }

    public int getAudioStreamChannelCount(int streamIndex) {
        return channelCount;
    }
}
