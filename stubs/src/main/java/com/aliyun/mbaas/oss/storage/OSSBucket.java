// Stand-in for the object-storage SDK's OSSBucket: names a bucket (and its host id).
package com.aliyun.mbaas.oss.storage;

public class OSSBucket {
    private final String bucketName;
    private String bucketHostId;

    public OSSBucket(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketHostId(String hostId) {
        this.bucketHostId = hostId;
    }

    public String getBucketHostId() {
        return bucketHostId;
    }
}
