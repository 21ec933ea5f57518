package com.elriza.model;

/**
 * One news item of index/getRtkNews.do: token = createTime, expiresIn = newsID, userId = newsTitle.
 */
public class UserToken {
    private String token;
    private int expiresIn;
    private String userId;

    public UserToken(String token, int expiresIn, String userId) {
        this.token = token;
        this.expiresIn = expiresIn;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public String getUserId() {
        return userId;
    }
}
