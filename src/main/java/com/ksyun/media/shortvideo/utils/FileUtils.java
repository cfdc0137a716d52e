/*
 * Identifies media files and checks whether they are a supported video type. The File overload of
 * getMimeType takes the lowercase extension from getExtension and maps it through Android's
 * MimeTypeMap. The String overload instead reads the MIME type from the file's content with
 * MediaMetadataRetriever. isSupportedFile uses the extension path and compares the result against
 * a fixed list of MP4, 3GP and QuickTime types.
 */
package com.ksyun.media.shortvideo.utils;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    /**
     * 获取媒体文件的MIME类型
     *
     * @param file 目标文件
     * @return mimeType
     */
    public static String getMimeType(File file) {
        String suffix = getExtension(file.getName());
        // The leading dot is stripped before the lookup, so "Clip.MP4" gives ".mp4" and then
        // "mp4"; a name with no dot gives an empty suffix and falls back to
        // application/octet-stream, while an unmapped extension yields null from MimeTypeMap.
        return suffix.length() > 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix.substring(1)) : "application/octet-stream";
    }

    /**
     * 获取媒体文件的MIME类型
     *
     * @param filePath 目标文件的绝对路径
     * @return mimeType
     */
    public static String getMimeType(String filePath) {
        // Stays "text/plain" when the path is null or the retriever throws, but extractMetadata
        // itself may also return null.
        String type = "text/plain";
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        if (filePath != null) {
            try {
                retriever.setDataSource(filePath);
                type = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            } catch (IllegalStateException ex) {
            } catch (IllegalArgumentException ex) {

            } catch (RuntimeException ex) {

            }
        }
        // Release runs whether or not the data source was set or the extraction succeeded.
        try {
            retriever.release();
        } catch (IOException ex) {
        }
        return type;
    }

    /**
     * 获取文件的拓展名
     *
     * @param name 文件名
     * @return 文件的扩展名([.xxx])
     */
    public static String getExtension(String name) {
        String extension = null;
        if (name != null) {
            int index = name.lastIndexOf(".");
            // lastIndexOf keeps only the last suffix, so "a.b.MOV" gives ".mov"; a null name
            // returns null and a name without a dot returns "".
            extension = (index >= 0) ? name.substring(index).toLowerCase() : "";
        }
        return extension;
    }

    /**
     * 是否支持该文件格式
     *
     * @param filePath 文件绝对路径
     */
    public static boolean isSupportedFile(String filePath) {
        return isSupportedMimeType(getMimeType(new File(filePath)));
    }

    /**
     * 是否支持该文件的MiMe类型
     *
     * @param mimeType 文件的MiMe类型
     */
    public static boolean isSupportedMimeType(String mimeType) {
        // Null or empty types are rejected, and the match below is exact and case-sensitive.
        if (TextUtils.isEmpty(mimeType)) return false;
        for (int i = 0; i < SUPPORT_FILE_MIME_TYPE.length; i++) {
            if (mimeType.equals(SUPPORT_FILE_MIME_TYPE[i]))
                return true;
        }
        return false;
    }

    /**
     * 删除文件
     *
     * @param filePath 文件绝对路径
     */
    public static boolean deleteFile(String filePath) {
        boolean deleted = false;
        File file = new File(filePath);
        // Only regular files are deleted; directories and missing paths return false without
        // trying.
        if (file.isFile() && file.exists()) {
            deleted = file.delete();
        }
        return deleted;
    }

    /**
     * Read only by isSupportedMimeType; both MP4 spellings are listed because either may be
     * reported.
     */
    private static String[] SUPPORT_FILE_MIME_TYPE = {
            "video/mp4", //mp4文件的mimetype
            "video/ext-mp4", //mp4文件的mimetype
            "video/3gpp", //3gp文件的mimetype
            "video/quicktime" //mov文件的mimetype
    };
    public static String MIME_TYPE_MP4 = "video/mp4";
    public static String MIME_TYPE_GIF = "image/gif";
}
