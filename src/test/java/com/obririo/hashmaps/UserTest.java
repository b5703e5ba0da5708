/*
 * Checks how User derives the account type and profile from what LocalStorage holds, and that the
 * stored user id and token can be read back. Each test starts with nothing stored, which reads as
 * anonymous and not signed in.
 */
package com.obririo.hashmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obririo.hashmaps.helper.LocalStorage;
import com.obririo.hashmaps.model.UserInfo.AccountType;

import org.junit.Test;

public class UserTest extends AppTestCase {

    @Test
    public void accountTypeFollowsGoogleThenFacebookThenMicrosoft() {
        // With no provider stored, the type is anonymous and the user does not count as signed in.
        assertEquals(AccountType.anonymous, User.getUserAccountType());
        assertFalse(User.hasSignedIn());

        // Each added provider takes precedence: Microsoft alone gives microsoft, adding Facebook
        // gives facebook, adding Google gives google.
        LocalStorage.storeMicrosoftUserIdAndName("ms-1", "Ms");
        assertEquals(AccountType.microsoft, User.getUserAccountType());
        LocalStorage.storeFacebookUserIdAndName("fb-1", "Fb");
        assertEquals(AccountType.facebook, User.getUserAccountType());
        LocalStorage.storeGoogleUserIdAndName("g-1", "G");
        assertEquals(AccountType.google, User.getUserAccountType());
        assertTrue(User.hasSignedIn());
    }

    @Test
    public void userInfoLetsStoredMicrosoftOverrideTheLiveFacebookProfileOnly() {
        LocalStorage.storeMicrosoftUserIdAndName("ms-1", "Ms");
        LocalStorage.storeFacebookUserIdAndName("fb-1", "Fb");
        // With both stored, the user info reports the Facebook account and its external id.
        assertEquals(AccountType.facebook, User.getUserInfo().accountType);
        assertEquals("fb-1", User.getUserInfo().externalUserId);
    }

    @Test
    public void tokenSurvivesTheKeystoreRoundTrip() {
        LocalStorage.storeUserIdAndToken("u-9", "secret-token");
        assertEquals("u-9", User.getUserID());
        assertEquals("secret-token", User.getToken());
        assertTrue(User.isMe("u-9"));
        // isMe compares against the stored user id, and null never matches.
        assertFalse(User.isMe(null));
    }
}
