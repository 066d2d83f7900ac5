/*
 * Holds one topic together with one revert for JSON mapping. Both fields carry @Expose, so a Gson
 * built to skip un-annotated fields still reads and writes them under the keys "topic" and
 * "revert".
 */
package net.calvaren.manhealth.model.sns;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TopicRevertRecord {
    @Expose
    @SerializedName("topic")
    private TopicRecord topic;

    @Expose
    @SerializedName("revert")
    private RevertRecord revert;

    /**
     * Nested records print through their own toString, or as "null" when unset.
     */
    @Override
    public String toString() {
        return "TopicRevertRecord{" +
            "topic=" + topic + ", revert=" + revert +
            '}';
    }

    public TopicRecord getTopic() {
        return topic;
    }

    public void setTopic(TopicRecord topic) {
        this.topic = topic;
    }

    public RevertRecord getRevert() {
        return revert;
    }

    public void setRevert(RevertRecord revert) {
        this.revert = revert;
    }
}
