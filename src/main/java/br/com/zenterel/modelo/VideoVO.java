/*
 * A playlist video with fields vdeoId, title and thumbUrl, all null until their setters run.
 * GetYouTubePlaylistVideosTask.montaList leaves thumbUrl null when none of the high, medium or
 * default thumbnails exists.
 */
package br.com.zenterel.modelo;

import java.io.Serializable;

/**
 * A playlist video: its id, title and thumbnail address.
 */
public class VideoVO implements Serializable {

    private String vdeoId;
    private String title;
    private String thumbUrl;

    public String getVdeoId() {
        return vdeoId;
    }

    public void setVdeoId(String vdeoId) {
        this.vdeoId = vdeoId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }
}
