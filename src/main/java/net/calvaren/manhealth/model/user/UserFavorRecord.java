/*
 * Holds one favorite entry: a content id, when it was favored and an int type code. No field
 * carries @Expose, so a Gson built with excludeFieldsWithoutExposeAnnotation, like the services'
 * instances, would skip every field of this class.
 */
package net.calvaren.manhealth.model.user;

import java.util.Date;

public class UserFavorRecord {
    private int contentId;
    private Date favorTime;
    private int favorType;

    public UserFavorRecord(int contentId, Date favorTime, int favorType) {
        this.contentId = contentId;
        // Keeps the given Date reference itself, so later changes to that Date object show through
        // getFavorTime.
        this.favorTime = favorTime;
        this.favorType = favorType;
    }

    public UserFavorRecord() {
    }

    @Override
    public String toString() {
        // Output looks like UserFavorRecord{contentId=7, favorTime=..., favorType=1}.
        final StringBuffer sb = new StringBuffer("UserFavorRecord{");
        sb.append("contentId=").append(contentId);
        sb.append(", favorTime=").append(favorTime);
        sb.append(", favorType=").append(favorType);
        sb.append('}');
        return sb.toString();
    }

    public int getContentId() {
        return contentId;
    }

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }

    public Date getFavorTime() {
        return favorTime;
    }

    public void setFavorTime(Date favorTime) {
        this.favorTime = favorTime;
    }

    public int getFavorType() {
        return favorType;
    }

    public void setFavorType(int favorType) {
        this.favorType = favorType;
    }
}
