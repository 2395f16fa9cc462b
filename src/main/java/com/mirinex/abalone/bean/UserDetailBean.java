package com.mirinex.abalone.bean;

/**
 * Answer of api/user/detail. Plain Java fields, as Home4Fragment reads them after its own null
 * check of data.
 */
public class UserDetailBean {
    public int status;
    public String msg;
    /**
     * Null when the answer has no data object.
     */
    public Data data;

    /**
     * member_time is a boxed Long, so a missing value stays null rather than 0.
     */
    public static class Data {
        public int id;
        public String name;
        public String avatar;
        // VIP expiry in Unix seconds, null if never a member
        public Long member_time;
    }
}
