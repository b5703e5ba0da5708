/*
 * Works out the signed-in identity from values kept in LocalStorage plus the live Facebook SDK
 * profile, and holds a few in-memory preference flags. Nothing is cached: each getter reads
 * storage again, so results change as soon as other code stores or removes ids. getUserInfo may
 * also write, storing a Facebook profile it finds. signOut removes every stored account id, the
 * user id and token, the home location and the interests flag. The static boolean flags are not
 * persisted and start as false in each new process.
 */
package com.obririo.hashmaps;

import com.obririo.hashmaps.helper.LocalStorage;
import com.obririo.hashmaps.helper.PushNotificationService;
import com.obririo.hashmaps.model.UserInfo;
import com.facebook.Profile;
import com.microsoft.bing.maps.Location;

public class User {

    /**
     * In-memory only; like the other flags below it starts false in every new process.
     */
    private static boolean sIsUsingHomeLocation;
    private static boolean sIsReceivingNotifications;
    private static boolean sIsReceivingEmails;
    private static boolean sHasEmail;

    public User() {
    }

    /**
     * Builds a fresh UserInfo from LocalStorage on every call. Account type precedence here is
     * google, stored facebook, microsoft, then the current Facebook profile; anonymous if none is
     * found.
     */
    public static UserInfo getUserInfo() {
        // A new object on each call that is not kept here, so changes a caller makes to it do not
        // affect later calls.
        UserInfo userInfo = new UserInfo();
        userInfo.userID = LocalStorage.getUserId();
        userInfo.userToken = LocalStorage.getUserToken();
        userInfo.userName = LocalStorage.getUserName();
        userInfo.homeLocation = LocalStorage.getUserHomeLocation();
        // Stays anonymous unless one of the ids below is found.
        userInfo.accountType = UserInfo.AccountType.anonymous;

        String googleID = LocalStorage.getGoogleId();
        if (googleID != null) {
            userInfo.externalUserId = googleID;
            userInfo.accountType = UserInfo.AccountType.google;
        } else {
            String facebookID = LocalStorage.getFacebookId();
            if (facebookID != null) {
                userInfo.externalUserId = facebookID;
                userInfo.accountType = UserInfo.AccountType.facebook;
            } else {
                // Fall back to the current Facebook profile and store it locally
                Profile facebookProfile = Profile.getCurrentProfile();
                // Storing the profile id means later calls take the stored-facebook branch above
                // and no longer read the SDK profile.
                if (facebookProfile != null && LocalStorage.getMicrosoftId() == null) {
                    LocalStorage.storeFacebookUserIdAndName(facebookProfile.getId(), facebookProfile.getName());
                    userInfo.externalUserId = facebookProfile.getId();
                    userInfo.userName = facebookProfile.getName();
                    userInfo.accountType = UserInfo.AccountType.facebook;
                }

                // A stored Microsoft id overrides the current Facebook profile, which is then
                // neither taken nor stored, so every call gives the same account.
                String microsoftID = LocalStorage.getMicrosoftId();
                if (microsoftID != null) {
                    userInfo.externalUserId = microsoftID;
                    userInfo.accountType = UserInfo.AccountType.microsoft;
                }
            }
        }
        return userInfo;
    }

    ////////////////////////////////
    //////// User getters  //////// 
    ////////////////////////////////
    public static String getUserID() {
        return LocalStorage.getUserId();
    }

    public static String getToken() {
        return LocalStorage.getUserToken();
    }

    public static Location getUserHomeLocation() {
        return LocalStorage.getUserHomeLocation();
    }

    /**
     * Precedence is a stored google id, then a stored facebook id or any live Facebook profile,
     * then a stored microsoft id, else anonymous. Unlike getUserInfo this never writes to
     * LocalStorage.
     */
    public static UserInfo.AccountType getUserAccountType() {
        if (LocalStorage.getGoogleId() != null) {
            return UserInfo.AccountType.google;
        }

        if (LocalStorage.getFacebookId() != null || Profile.getCurrentProfile() != null) {
            return UserInfo.AccountType.facebook;
        }

        if (LocalStorage.getMicrosoftId() != null) {
            return UserInfo.AccountType.microsoft;
        }

        return UserInfo.AccountType.anonymous;
    }

    public static boolean hasSignedIn() {
        // True for any type other than anonymous, including when only a live Facebook profile
        // exists and nothing is stored yet.
        return User.getUserAccountType() != UserInfo.AccountType.anonymous;
    }

    public static boolean isMe(String ownerID) {
        String userID = User.getUserID();
        // Returns false when either id is missing, so two nulls never count as a match.
        if (ownerID != null && userID != null) {
            return userID.equals(ownerID);
        }
        return false;
    }

    /**
     * Clears stored state and the home-location flag; the notification, email and hasEmail flags
     * keep their current values.
     */
    public static void signOut() {
        LocalStorage.removeGoogleUserIdAndName();
        LocalStorage.removeFacebookUserIdAndName();
        LocalStorage.removeMicrosoftUserIdAndName();
        LocalStorage.removeUserIdAndToken();
        LocalStorage.setInterestsSelected(false);
        LocalStorage.removeUserHomeLocation();
        setIsUsingHomeLocation(false);
        PushNotificationService.resetUnreadNotificationCount();
    }

    public static boolean isUsingHomeLocation() {
        // Needs both a stored home location and the in-memory flag. For example, a flag left true
        // after the location was removed still gives false.
        return getUserHomeLocation() != null && sIsUsingHomeLocation;
    }

    public static void setIsUsingHomeLocation(boolean isUsingHomeLocation) {
        sIsUsingHomeLocation = isUsingHomeLocation;
    }

    public static boolean isReceivingNotifications() {
        return sIsReceivingNotifications;
    }

    public static void setIsReceivingNotifications(boolean sIsReceivingNotifications) {
        User.sIsReceivingNotifications = sIsReceivingNotifications;
    }

    public static boolean isReceivingEmails() {
        return sIsReceivingEmails;
    }

    public static void setIsReceivingEmails(boolean sIsReceivingEmails) {
        User.sIsReceivingEmails = sIsReceivingEmails;
    }
    
    public static void setHasEmail(boolean sHasEmail) {
        User.sHasEmail = sHasEmail;
    }
    
    public static boolean hasEmail() {
        return sHasEmail;
    }
}
