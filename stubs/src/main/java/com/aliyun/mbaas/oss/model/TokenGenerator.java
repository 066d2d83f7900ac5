// Stand-in for the object-storage SDK's TokenGenerator: signs a request. Asked once per request;
// a null or empty result makes the request fail.
package com.aliyun.mbaas.oss.model;

public interface TokenGenerator {
    String generateToken(String httpMethod, String md5, String type, String date, String ossHeaders,
                         String resource);
}
