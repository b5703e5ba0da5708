/*
 * Holds a user's identity, sign-in token, home location, activity counters and contact settings as
 * public fields.
 */
package com.obririo.hashmaps.model;

import com.microsoft.bing.maps.Location;

public class UserInfo {

    /**
     * HashTag maps the response's 1-based account type onto this order, so reordering the
     * constants changes which account type a tag source gets.
     */
    public enum AccountType {facebook, google, microsoft, anonymous}

    public String userID;
    public String userName;
    public String userToken;
    public AccountType accountType;
    public Location homeLocation;
    public String homeName;
    public String email;
    public UserDataInfo dataInfo;
    public String externalUserId;

    public boolean contactSettingEmail;
    public boolean contactSettingNotification;

}
