/*
 * Stores one guide programme as a Realm row. channelId matches LiveStream.getEpgChannelId, and
 * ChannelsFragment queries these rows by that field to find the current and next programme.
 * startEpoch and endEpoch are milliseconds: they are compared with System.currentTimeMillis and
 * formatted as clock times for the info overlay.
 */
package com.evralio.play.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/** One XMLTV programme, saved by XmltvEpgParser. */
public class EpgProgramRealm extends RealmObject {
    @PrimaryKey
    private String id;
    /**
     * Queried by the literal field name "channelId", so renaming this field breaks those queries.
     */
    private String channelId;
    private String title;
    private String desc;
    private long startEpoch;
    private long endEpoch;
    /**
     * The times as text, passed to the host alongside the epoch values.
     */
    private String startStr;
    private String endStr;

    public String getTitle() { return title; }
    public String getDesc() { return desc; }
    public long getStartEpoch() { return startEpoch; }
    public long getEndEpoch() { return endEpoch; }
    public String getStartStr() { return startStr; }
    public String getEndStr() { return endStr; }

    public void setChannelId(String channelId) { this.channelId = channelId; }
    public void setTitle(String title) { this.title = title; }
    public void setDesc(String desc) { this.desc = desc; }
    public void setStartEpoch(long startEpoch) { this.startEpoch = startEpoch; }
    public void setEndEpoch(long endEpoch) { this.endEpoch = endEpoch; }
    public void setStartStr(String startStr) { this.startStr = startStr; }
    public void setEndStr(String endStr) { this.endStr = endStr; }
}
