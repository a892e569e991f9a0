/*
 * Holds the fields of a LINE Notify notification and serializes them in one of two ways: as an
 * '&'-joined query string, or as a multipart/form-data body written to a stream. Every field is
 * optional, and both paths skip null fields. The image file goes only into the multipart body,
 * because createQuery has no branch for it. The multipart writer emits one part per non-null field
 * through two helpers that share the boundary constant, then writes a closing delimiter. The
 * request's Content-Type header must name this same BOUNDARY for the body to be split into parts.
 */
package jp.co.obnodex.openam.authentication.modules.line.api.request;

import com.sun.identity.authentication.spi.AuthLoginException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.activation.FileTypeMap;

import jp.co.obnodex.openam.authentication.modules.line.LineOTPCommonUtils;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * LINE Notify API の通知リクエスト。
 */
public class NotifyRequest extends LineNotifyAPIRequest {

    /**
     * Part delimiter for the multipart body. Each part opens with two hyphens plus this value, and
     * the body ends with that same line followed by two more hyphens.
     */
    public static final String BOUNDARY = "-----------------------------1974537235";

    private static final String DOUBLE_HYPHEN = "--";

    private static final FileTypeMap FILE_TYPE_MAP;

    static {
        // The default type map is resolved once and maps the attached file to the Content-Type
        // written in its part.
        FILE_TYPE_MAP = FileTypeMap.getDefaultFileTypeMap();
    }

    /** メッセージ */
    private String message;

    /** 画像（サムネイル） */
    private String imageThumbnail;

    /** 画像（本体） */
    private String imageFullsize;

    /** 添付画像ファイル */
    private File imageFile;

    /** スタンプパッケージキー */
    private Long stickerPackageId;

    /** スタンプキー */
    private Long stickerId;

    @Override
    public String createQuery(final boolean useEncode) {
        // Sticker IDs are numbers and are added unencoded. The string fields are encoded only when
        // useEncode is true.
        List<String> nameValues = new ArrayList<>();
        if (message != null) {
            nameValues.add("message=" + (useEncode ? LineOTPCommonUtils.encode(message) : message));
        }
        if (imageThumbnail != null) {
            nameValues.add("imageThumbnail=" + (useEncode ? LineOTPCommonUtils.encode(imageThumbnail) : imageThumbnail));
        }
        if (imageFullsize != null) {
            nameValues.add("imageFullsize=" + (useEncode ? LineOTPCommonUtils.encode(imageFullsize) : imageFullsize));
        }
        if (stickerPackageId != null) {
            nameValues.add("stickerPackageId=" + stickerPackageId);
        }
        if (stickerId != null) {
            nameValues.add("stickerId=" + stickerId);
        }
        return StringUtils.join(nameValues, "&");
    }

    public void writeMultipartFormData(final OutputStream out) throws AuthLoginException, IOException {

        // Parts are written in a fixed order: message, imageThumbnail, imageFullsize, imageFile,
        // stickerPackageId, stickerId. If every field is null, the body holds only the closing
        // delimiter.
        if (message != null) {
            writeSimpleValue("message", message, out);
        }
        if (imageThumbnail != null) {
            writeSimpleValue("imageThumbnail", imageThumbnail, out);
        }
        if (imageFullsize != null) {
            writeSimpleValue("imageFullsize", imageFullsize, out);
        }
        if (imageFile != null) {
            writeFileValue("imageFile", imageFile, out);
        }
        if (stickerPackageId != null) {
            writeSimpleValue("stickerPackageId", stickerPackageId, out);
        }
        if (stickerId != null) {
            writeSimpleValue("stickerId", stickerId, out);
        }
        // Closing delimiter: --BOUNDARY-- followed by CRLF, which marks the end of the last part.
        IOUtils.write(DOUBLE_HYPHEN + BOUNDARY + DOUBLE_HYPHEN + IOUtils.LINE_SEPARATOR_WINDOWS, out);
    }

    /**
     * マルチパート形式でファイルデータを書き込みます。
     * @param name フォームパラメータ名
     * @param file 入力ファイル
     * @param out 出力ストリーム
     * @throws IOException ファイルの書き込みに失敗した場合
     */
    private void writeFileValue(final String name, final File file, final OutputStream out) throws IOException {
        // boundary
        IOUtils.write(DOUBLE_HYPHEN + BOUNDARY + IOUtils.LINE_SEPARATOR_WINDOWS, out);

        // content disposition
        IOUtils.write("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\""
                + IOUtils.LINE_SEPARATOR_WINDOWS, out);

        // content type
        IOUtils.write("Content-Type: " + FILE_TYPE_MAP.getContentType(file) + IOUtils.LINE_SEPARATOR_WINDOWS, out);

        // content body
        IOUtils.write(IOUtils.LINE_SEPARATOR_WINDOWS, out);
        InputStream fileInputStream = null;
        try {
            // File bytes are copied as they are after the blank line that ends the part headers.
            // They are read in chunks sized by the stream's available() estimate until read
            // returns 0 or -1. The finally block closes the file even when a read or write throws.
            fileInputStream = new FileInputStream(file);
            byte[] bytes = new byte[fileInputStream.available()];
            int length;
            while ((length = fileInputStream.read(bytes)) > 0) {
                out.write(bytes, 0, length);
            }
        } finally {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        }
        // This CRLF ends the file body so that the next boundary line starts on its own line.
        IOUtils.write(IOUtils.LINE_SEPARATOR_WINDOWS, out);
    }

    /**
     * マルチパート形式でオブジェクトを書き込みます。
     * @param name フォームパラメータ名
     * @param value オブジェクト
     * @param out 出力ストリーム
     * @throws IOException ファイルの書き込みに失敗した場合
     */
    private void writeSimpleValue(final String name, Object value, final OutputStream out) throws IOException {
        // boundary
        IOUtils.write(DOUBLE_HYPHEN + BOUNDARY + IOUtils.LINE_SEPARATOR_WINDOWS, out);

        // content disposition
        IOUtils.write("Content-Disposition: form-data; name=\"" + name + "\"" + IOUtils.LINE_SEPARATOR_WINDOWS, out);

        // content body
        IOUtils.write(IOUtils.LINE_SEPARATOR_WINDOWS, out);
        // The value becomes text through string concatenation, so Long IDs turn into decimal
        // digits. It is written as UTF-8, so non-ASCII message text keeps its characters.
        IOUtils.write(value + IOUtils.LINE_SEPARATOR_WINDOWS, out, StandardCharsets.UTF_8);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public String getImageThumbnail() {
        return imageThumbnail;
    }

    public void setImageThumbnail(final String imageThumbnail) {
        this.imageThumbnail = imageThumbnail;
    }

    public String getImageFullsize() {
        return imageFullsize;
    }

    public void setImageFullsize(final String imageFullsize) {
        this.imageFullsize = imageFullsize;
    }

    public File getImageFile() {
        return imageFile;
    }

    public void setImageFile(final File imageFile) {
        this.imageFile = imageFile;
    }

    public Long getStickerPackageId() {
        return stickerPackageId;
    }

    public void setStickerPackageId(final Long stickerPackageId) {
        this.stickerPackageId = stickerPackageId;
    }

    public Long getStickerId() {
        return stickerId;
    }

    public void setStickerId(final Long stickerId) {
        this.stickerId = stickerId;
    }
}
