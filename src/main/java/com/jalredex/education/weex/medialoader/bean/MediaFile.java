/*
 * Holds one media item's metadata as public mutable fields, filled in a single constructor call
 * and read directly by other code, such as MediaFolder grouping items by parent directory.
 */
package com.jalredex.education.weex.medialoader.bean;

public class MediaFile {
    //  媒体文件名
    public String DISPLAY_NAME;
    //  媒体绝对路径
    public String DATA;
    public long DATE_ADDED;     // 媒体添加时间
    public long _ID;            // 媒体Id
    public long SIZE;           // 媒体大小
    public String MIME_TYPE;    // 媒体类型
    public int WIDTH;           // 媒体宽度
    public int HEIGHT;          // 媒体高度
    public long DURATION;       // 媒体时长

    public int type;

    public long ALBUM_ID; // ALBUM ID

    /**
     * Parameters come in a different order from the field declarations (type, DATA, then
     * DISPLAY_NAME), so callers must match this signature and not the field layout.
     */
    public MediaFile(int type,String DATA, String DISPLAY_NAME, long DATE_ADDED, long _ID, long SIZE, String MIME_TYPE, int WIDTH, int HEIGHT, long DURATION,long ALBUM_ID) {
        this.type = type;
        this.DATA = DATA;
        this.DISPLAY_NAME = DISPLAY_NAME;
        this.DATE_ADDED = DATE_ADDED;
        this._ID = _ID;
        this.SIZE = SIZE;
        this.MIME_TYPE = MIME_TYPE;
        this.WIDTH = WIDTH;
        this.HEIGHT = HEIGHT;
        this.DURATION = DURATION;
        this.ALBUM_ID = ALBUM_ID;
    }
}
