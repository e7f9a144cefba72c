/*
 * Holds one song's fields for playback and display. The no-argument constructor sets every string
 * to empty, volratio to 1.0 and index to 1. This lets equals and hashCode call methods on the
 * string fields without null checks, unless a caller later assigns null. The full constructor
 * copies its arguments as given, so null arguments stay null. Equality and hashing use only part
 * of the fields, as described below.
 */
package com.solvirio.dingdong.model;

import com.solvirio.dingdong.util.StringUtils;

/**
 * 歌曲实体类
 */
public final class SongEntity {

    public String songId;       // 歌曲ID
    public String songName;     // 歌曲名
    public String subtitle;
    public String singerName;   // 歌手名
    public String uri;          // 歌曲播放地址
    public String ownerSongList;// 歌曲所属的列表
    public String lyric;        // 歌词
    public String picture;      // 歌曲封面图片
    /**
     * Defaults to 1.0; compared exactly in equals.
     */
    public float volratio;      // 歌曲音量调整
	/**
	 * Defaults to 1, not 0, in the no-argument constructor.
	 */
	public int index;
    public String alias;
    public String extra;
    public String ownerId;
    public int duration;
    public String remark;

	public SongEntity() {
        songId = "";
        subtitle = "";
        songName = "";
        singerName = "";
        uri = "";
        ownerSongList = "";
        lyric = "";
        picture = "";
        volratio = 1.0f;
		index = 1;
        alias = "";
        extra = "";
        ownerId = "";
        duration = 0;
        remark = "";
    }

    public SongEntity(String songId, String subtitle, String songName, String singerName,
                      String uri, String lyric, String picture, float volratio, int index,
                      String alias, String extra, String ownerId, int duration, String remark) {
        this.songId = songId;
        this.subtitle = subtitle;
        this.songName = songName;
        this.singerName = singerName;
        this.uri = uri;
        // ownerSongList is not a constructor argument; it always starts empty and must be set
        // afterwards.
        ownerSongList = "";
        this.uri = uri;
        this.lyric = lyric;
        this.picture = picture;
        this.volratio = volratio;
		this.index = index;
        this.alias = alias;
        this.extra = extra;
        this.ownerId = ownerId;
        this.duration = duration;
        this.remark = remark;
	}

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            SongEntity that = (SongEntity) o;
            // Compares eight fields and ignores subtitle, index, alias, ownerId, duration, remark
            // and ownerSongList, so songs that differ only there count as equal. A null string
            // field on this object throws NullPointerException. volratio uses float ==, so a NaN
            // ratio never equals itself through this path.
            return this.singerName.equals(that.singerName)
                    && this.songId.equals(that.songId)
                    && this.songName.equals(that.songName)
                    && this.uri.equals(that.uri)
                    && this.lyric.equals(that.lyric)
                    && this.picture.equals(that.picture)
                    && this.volratio == that.volratio
                    && this.extra.equals(that.extra);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Each non-empty string among six fields is folded in with the 31 multiplier, in a fixed
        // order. For example, with only songId "a" set, the result is 31*0 + 97 = 97. Every field
        // used here is also compared in equals, so equal songs always give equal hashes.
        int result = 0;
        if (StringUtils.isNotEmpty(songId))
            result = 31 * result + songId.hashCode();
        if (StringUtils.isNotEmpty(songName))
            result = 31 * result + songName.hashCode();
        if (StringUtils.isNotEmpty(singerName))
            result = 31 * result + singerName.hashCode();
        if (StringUtils.isNotEmpty(uri))
            result = 31 * result + uri.hashCode();
        if (StringUtils.isNotEmpty(lyric))
            result = 31 * result + lyric.hashCode();
        if (StringUtils.isNotEmpty(picture))
            result = 31 * result + picture.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Omits subtitle, index, alias, extra, ownerId, duration and remark; volratio is printed
        // inside quotes like the strings.
        return "SongEntity{" +
                "songId='" + songId + '\'' +
                ", songName='" + songName + '\'' +
                ", singerName='" + singerName + '\'' +
                ", uri='" + uri + '\'' +
                ", ownerSongList='" + ownerSongList + '\'' +
                ", lyric='" + lyric + '\'' +
                ", picture='" + picture + '\'' +
                ", volratio='" + volratio + '\'' +
                '}';
    }
}
