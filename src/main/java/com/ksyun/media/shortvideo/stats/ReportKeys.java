/*
 * Holds the JSON key names and fixed values shared by ReportBuilder, which writes the reports, and
 * by StatReporter, which maps encoder settings to names and sends the reports. The keys are
 * grouped by the report body that uses them (record, part record, compose). Then come keys common
 * to several bodies, the header keys, the type marker, and the value names for codecs, performance
 * modes and scenes. Each string here becomes a field name or value in every sent report, so
 * changing one changes the output format.
 */
package com.ksyun.media.shortvideo.stats;

public class ReportKeys {
    /**
     * The *_state keys take these values. A fail report also carries fail_code.
     */
    public static final String STATE_OK = "ok";
    public static final String STATE_FAIL = "fail";
    // record
    public static final String BODY_RECORD = "record";
    public static final String KEY_RECORDING_LEN = "recording_len";
    public static final String KEY_RECORDING_STATE = "recording_state";
    public static final String KEY_AUDIO_ENCODE_TYPE = "audio_encode_type";
    public static final String KEY_AUDIO_CHANNELS = "audio_channels";
    public static final String KEY_IS_LANDSCAPE = "is_landspace";
    public static final String KEY_USING_BGM_EFFECT = "using_bgm_effect";
    public static final String KEY_IS_FRONT_MIRROR = "is_front_mirror";
    public static final String KEY_IFRAME_INTERVAL = "iframe_interval";
    public static final String KEY_SAMPLE_AUDIO_RATE = "sample_audio_rate";
    public static final String KEY_VIDEO_ENCODE_PERF = "video_encode_perf";
    public static final String KEY_LIVE_SCENE = "live_scene";
    // part record
    public static final String BODY_PART_RECORD = "partRecord";
    public static final String KEY_RECORD_FILE_COUNT = "record_file_count";
    public static final String KEY_PART_RECORD_STATE = "part_record_state";
    // compose
    public static final String BODY_COMPOSE = "compose";
    public static final String KEY_COMPOSE_STATE = "compose_state";
    public static final String KEY_COMPOSE_USING_TIME = "compose_using_time";
    public static final String KEY_COMPOSE_FILE_LENGTH = "compose_file_length";
    public static final String KEY_USING_BITMAP_STICKER = "using_bitmap_sticker";
    public static final String KEY_USING_VIDEO_RANGE = "using_video_range";
    public static final String KEY_USING_BGM_RANGE = "using_bgm_range";
    public static final String KEY_USING_TEXT_STICKER = "using_text_sticker";
    /**
     * Added only to compose reports, and only when the value is non-empty.
     */
    public static final String KEY_CLIENT_AK = "client_ak";
    public static final String KEY_USING_SPEED = "using_speed";

    public static final int FLAG_ENABLED = 1;
    public static final int FLAG_DISABLED = 0;
    /**
     * Keys shared by the report bodies: body_type separates the three kinds, and date holds the
     * caller's millisecond time.
     */
    public static final String KEY_BODY_TYPE = "body_type";
    public static final String KEY_DATE = "date";
    public static final String KEY_FAIL_CODE = "fail_code";
    public static final String KEY_USING_BEAUTY = "using_beauty";
    public static final String KEY_USING_REVERB = "using_reverb";
    public static final String KEY_USING_AUDIO_EFFECT = "using_audio_effect";
    public static final String KEY_VIDEO_BITRATE = "video_bitrate";
    public static final String KEY_AUDIO_BITRATE = "audio_bitrate";
    public static final String KEY_RESOLUTION = "resolution";
    public static final String KEY_FRAMERATE = "framerate";
    public static final String KEY_VIDEO_ENCODE_TYPE = "video_encode_type";

    /**
     * Header keys and values, written by buildHeader when the log client is first initialised.
     */
    public static final String KEY_SDK_TYPE = "sdk_type";
    public static final String SDK_NAME = "KSYMediaEditorKit";
    public static final String SDK_PLATFORM = "Android";
    public static final String KEY_SDK_VER = "sdk_ver";
    public static final String SDK_VERSION = "2.2.2.5";
    public static final String KEY_PLATFORM = "platform";
    public static final String PLATFORM_NAME = "android";
    public static final String KEY_OS_VER = "os_ver";
    public static final String KEY_PKG = "pkg";
    public static final String KEY_DEV_MODEL = "dev_model";
    public static final String KEY_DEV_ID = "dev_id";
    /**
     * Also used as the log category: passed with every LogClient.put and to LogParams during
     * initialisation.
     */
    public static final String LOG_CLIENT_ID = "KSYMediaEditor_Android";
    /**
     * Fallback for header fields that cannot be read. It is also returned by the StatReporter name
     * helpers for unmatched encoder methods, profiles, performance values and scenes.
     */
    public static final String VALUE_UNKNOWN = "UNKNOWN";

    public static final String KEY_TYPE = "type";
    /**
     * A number, not a string. Each report body is written with type 100, and the header has no
     * type key.
     */
    public static final int TYPE_REPORT = 100;

    /**
     * Produced by StatReporter.videoEncodeTypeName: the soft names for methods 1 and 3, the hard
     * names for method 2.
     */
    public static final String VALUE_SOFT_264 = "soft264";
    public static final String VALUE_SOFT_265 = "soft265";
    public static final String VALUE_HARD_264 = "hard264";
    public static final String VALUE_HARD_265 = "hard265";
    /**
     * Produced by audioEncodeTypeName: the soft_ names for methods 1 and 3, the at_ names for
     * method 2. Profile 4, 28 or 1 selects HE, HEv2 or LC.
     */
    public static final String VALUE_SOFT_AAC_HE = "soft_aac_he";
    public static final String VALUE_AT_AAC_HE = "at_aac_he";
    public static final String VALUE_SOFT_AAC_LC = "soft_aac_lc";
    public static final String VALUE_AT_AAC_LC = "at_aac_lc";
    public static final String VALUE_SOFT_AAC_HEV2 = "soft_aac_hev2";
    public static final String VALUE_AT_AAC_HEV2 = "at_aac_hev2";
    /**
     * performanceModeName maps 3, 2, 1 and 0 to these four in the order listed.
     */
    public static final String PERF_LOW_POWER = "LowPower";
    public static final String PERF_BALANCE = "Balance";
    public static final String PERF_HIGH_PERFORMANCE = "HighPerformance";
    public static final String PERF_DEFAULT = "Default";
    /**
     * sceneName maps 1 to Showself, 2 to Game and 0 to Default. The two Default constants have the
     * same text.
     */
    public static final String SCENE_SHOWSELF = "Showself";
    public static final String SCENE_GAME = "Game";
    public static final String SCENE_DEFAULT = "Default";
}
