package stub.launcher;

import android.media.AudioTrack;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The TV device's media part, which Robolectric lacks: an H.264 and an AAC decoder (the audio one
 * gives silence, 1024 stereo frames per AAC frame) and an audio output that plays what it is given
 * in real time. Nothing is shown or heard.
 */
public final class DeviceMedia {
    private DeviceMedia() {
    }

    /** Puts the decoders in the device's codec list. */
    public static void install() {
        // Unlike real decoders, the video one passes its input bytes through unchanged and the
        // audio one writes zeros, up to 4096 bytes (1024 stereo 16-bit frames).
        codec(MediaFormat.MIMETYPE_VIDEO_AVC, CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel52, (in, out) -> out.put(in));
        codec(MediaFormat.MIMETYPE_AUDIO_AAC, CodecProfileLevel.AACObjectLC, 0, (in, out) -> out.put(new byte[Math.min(4096, out.remaining())]));
    }

    private static void codec(String mime, int profile, int level, ShadowMediaCodec.CodecConfig.Codec codec) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        CodecProfileLevel profileLevel = new CodecProfileLevel();
        profileLevel.profile = profile;
        profileLevel.level = level;
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setProfileLevels(new CodecProfileLevel[] {profileLevel});
        if (mime.startsWith("video/")) {
            capabilities.setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device." + mime).setCapabilities(capabilities.build()).build());
        ShadowMediaCodec.addDecoder("device." + mime, new ShadowMediaCodec.CodecConfig(65536, 65536, codec));
    }

    /** An audio output that plays at the track's sample rate while playing, not all at once. */
    @Implements(AudioTrack.class)
    public static class PacedAudioTrack extends ShadowAudioTrack {
        @RealObject AudioTrack track;
        long played, last;

        @Implementation
        @Override
        protected int getPlaybackHeadPosition() {
            long now = SystemClock.elapsedRealtime();
            if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                played += (now - last) * track.getSampleRate() / 1000;
            }
            last = now;
            played = Math.min(played, super.getPlaybackHeadPosition());
            return (int) played;
        }
    }
}
