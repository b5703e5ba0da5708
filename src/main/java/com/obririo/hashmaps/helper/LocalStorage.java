/*
 * Persists app settings and user identity in one private SharedPreferences file, behind static
 * getters and setters. Every public method except initSetting(Context) first calls initSetting,
 * which opens the file and a single shared editor on first use, so callers need no setup step;
 * initSetting(Context) can run it earlier with a chosen context. Each setter stages values on that
 * editor and then calls commit, which retries the synchronous write and falls back to an
 * asynchronous apply. The user token alone is encrypted: an RSA key pair under the build alias in
 * AndroidKeyStore turns it into Base64 ciphertext on store and back on read. The user ID and token
 * are also cached in static fields after the first read.
 */
package com.obririo.hashmaps.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.obririo.hashmaps.App;
import com.obririo.hashmaps.BuildConfig;
import com.obririo.hashmaps.control.Header;
import com.obririo.hashmaps.instrumentation.EventPropertyValue;
import com.obririo.hashmaps.instrumentation.Instrumentation;
import com.microsoft.bing.maps.Location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

public class LocalStorage {
    /**
     * A null value means the file is not open yet; it is the only thing initSetting checks. The
     * editor is created alongside it and reused for every write, so all setters stage their
     * changes on the same object.
     */
    private static SharedPreferences sSettings = null;
    private static SharedPreferences.Editor sSettingsEditor;

    private static final String SETTING_HASH_MAPS_KEY = "HashMaps";
    // Google Messaging registration ID
    private static final String SETTING_REG_DEVICE_ID = "registration_id";
    private static final String SETTING_APP_VERSION = "appVersion";
    private static final String SETTING_USER_ID = "UserId";
    private static final String SETTING_UNREAD_NOTIFICATION_COUNT = "UnreadNotificationCount";

    // User info
    private static final String SETTING_USER_TOKEN = "UserToken";
    private static final String SETTING_GOOGLE_ID = "GoogleId";
    private static final String SETTING_FACEBOOK_ID = "FacebookId";
    private static final String SETTING_MICROSOFT_ID = "MicrosoftId";
    private static final String SETTING_USER_NAME = "UserName";

    private static final String SETTING_LAST_FEEDBACK_CARD_SHOWN_DATE = "LastFeedbackCardShownDate";
    private static final String SETTING_LAST_NOTIFICATION_CHECK_DATE = "LastNotificationCheckDate";
    private static final String SETTING_SEARCH_RADIUS_INDEX = "SearchRadiusIndexNearMe";
    private static final String SETTING_COVER_PHOTO_ASPECT_RATIO = "CoverPhotoAspectRatio";
    private static final String SETTING_INTERESTS_SELECTED = "InterestsSelected";
    private static final String SETTING_USER_HOME_LOCATION_LATITUDE = "UserHomeLocationLatitude";
    private static final String SETTING_USER_HOME_LOCATION_LONGITUDE = "UserHomeLocationLongitude";
    private static final String SETTING_HAS_SIGNED_IN_PREVIOUSLY = "HasSignedInPreviously";

    private static String sUserId;
    private static String sUserToken;

    /**
     * Uses the application context from App, so getters and setters work from anywhere without a
     * Context argument.
     */
    private static void initSetting() {
        initSetting(App.getContext());
    }

    public static void initSetting(Context context) {
        if (sSettings == null) {
            sSettings = context.getSharedPreferences(SETTING_HASH_MAPS_KEY,
                    Context.MODE_PRIVATE);
            sSettingsEditor = sSettings.edit();
        }
    }

    /**
     * Tries the synchronous commit up to MAX_TRIAL_COUNT (3) times and stops at the first one that
     * reports success. If all three return false, it logs shared_preferences_commit_failed and
     * queues the same staged edits with apply, whose outcome is not reported back. When the editor
     * is null, nothing is written and nothing is logged.
     */
    private static void commit() {
        if (sSettingsEditor != null) {
            for (int i = 0; i < MAX_TRIAL_COUNT; i++) {
                if (sSettingsEditor.commit()) {
                    return;
                }
            }
            Instrumentation.LogError(EventPropertyValue.shared_preferences_commit_failed);
            sSettingsEditor.apply();
        }
    }

    /**
     * Stays null until initKeyStore has both loaded the store and ensured the key exists; both
     * tryEncryptString and tryDecryptString read the key through it.
     */
    private static KeyStore keyStore;

    /**
     * Loads AndroidKeyStore once per process and creates the RSA key pair under the
     * build-configured alias only when that alias is absent. The store is kept only once both
     * succeeded, so a failure is tried again on the next call.
     */
    private static void initKeyStore() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, NoSuchProviderException, InvalidAlgorithmParameterException {
        String alias = BuildConfig.KEY_STORE_ALIAS;
        if (keyStore == null) {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            if (!store.containsAlias(alias)) {
                // Create new key if needed
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On API 23 and later, the pair is generated inside the keystore for
                    // encryption and decryption with PKCS#1 padding, matching the
                    // RSA/ECB/PKCS1Padding cipher used below. It is built without requiring user
                    // authentication, so using it needs no unlock step by the user.
                    KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                    KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                    ).setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512
                    ).setUserAuthenticationRequired(false
                    ).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1
                    ).build();
                    keyGenerator.initialize(spec);
                    keyGenerator.generateKeyPair();
                } else {
                    // Older releases need a KeyPairGeneratorSpec with a self-signed certificate.
                    // Here its subject is "CN=" plus the alias, its serial number is 1, and it is
                    // valid from the current moment to the same moment one calendar year later.
                    Calendar start = Calendar.getInstance();
                    Calendar end = Calendar.getInstance();
                    end.add(Calendar.YEAR, 1);
                    KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(App.getContext())
                            .setAlias(alias)
                            .setSubject(new X500Principal("CN=" + alias))
                            .setSerialNumber(BigInteger.ONE)
                            .setStartDate(start.getTime())
                            .setEndDate(end.getTime())
                            .build();
                    KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                    generator.initialize(spec);
                    generator.generateKeyPair();
                }
            }
            keyStore = store;
        }
    }

    /**
     * Shared retry limit for commit, encryptString and decryptString.
     */
    private static final int MAX_TRIAL_COUNT = 3;

    /**
     * Gives tryEncryptString up to three attempts and returns the first non-null Base64 text. If
     * all three fail, it logs key_encrypt_failed and returns null, which storeUserIdAndToken then
     * writes as the token value.
     */
    private static String encryptString(String initialText) {
        for (int i = 0; i < MAX_TRIAL_COUNT; i++) {
            String encryptedText = tryEncryptString(initialText);
            if (encryptedText != null) {
                return encryptedText;
            }
        }
        Instrumentation.LogError(EventPropertyValue.key_encrypt_failed);
        return null;
    }

    private static String tryEncryptString(String initialText) {
        String alias = BuildConfig.KEY_STORE_ALIAS;
        String encryptedText;
        try {
            initKeyStore();
            // Encryption needs only the public key from the alias's certificate. The
            // CipherOutputStream is closed before the buffer is read because close finishes the
            // cipher; until then the RSA ciphertext has not been written out.
            PublicKey publicKey = keyStore.getCertificate(alias).getPublicKey();
            Cipher inCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            inCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, inCipher);
            cipherOutputStream.write(initialText.getBytes("UTF-8"));
            cipherOutputStream.close();
            // The DEFAULT flag wraps lines, and tryDecryptString decodes with the same flag, so
            // the text round-trips.
            encryptedText = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            // Any exception along the way, from loading the keystore to encoding, is logged and
            // turned into null so that encryptString can retry.
            Instrumentation.LogException(e);
            return null;
        }
        return encryptedText;
    }

    /**
     * Mirrors encryptString: three attempts, then it logs key_decrypt_failed and returns null.
     */
    private static String decryptString(String encryptedText) {
        for (int i = 0; i < MAX_TRIAL_COUNT; i++) {
            String initialText = tryDecryptString(encryptedText);
            if (initialText != null) {
                return initialText;
            }
        }
        Instrumentation.LogError(EventPropertyValue.key_decrypt_failed);
        return null;
    }

    private static String tryDecryptString(String encryptedText) {
        String alias = BuildConfig.KEY_STORE_ALIAS;
        String initialText;
        try {
            initKeyStore();
            // The private key is fetched with no password and must be the pair's half matching the
            // public key used in tryEncryptString.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
            Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            output.init(Cipher.DECRYPT_MODE, privateKey);
            CipherInputStream cipherInputStream = new CipherInputStream(
                    new ByteArrayInputStream(Base64.decode(encryptedText, Base64.DEFAULT)), output);
            // CipherInputStream yields plaintext one byte at a time until it returns -1. The bytes
            // are gathered in a list because the length is not known in advance, then copied into
            // an array and decoded as UTF-8, the same charset used when encrypting.
            ArrayList<Byte> values = new ArrayList<Byte>();
            int nextByte;
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte) nextByte);
            }
            byte[] bytes = new byte[values.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i).byteValue();
            }
            initialText = new String(bytes, 0, bytes.length, "UTF-8");
        } catch (Exception e) {
            Instrumentation.LogException(e);
            return null;
        }
        return initialText;
    }

    /**
     * Writes only the ID; the stored token and both in-memory caches are left as they were.
     */
    public static void storeUserId(String userId) {
        initSetting();
        sSettingsEditor.putString(SETTING_USER_ID, userId);
        commit();
    }

    public static void storeUserIdAndToken(String userId, String userToken) {
        initSetting();
        sSettingsEditor.putString(SETTING_USER_ID, userId);
        // The token is stored as ciphertext, never as plain text.
        sSettingsEditor.putString(SETTING_USER_TOKEN, encryptString(userToken));
        commit();
    }

    public static void storeGoogleUserIdAndName(String googleUserId, String googleUserName) {
        initSetting();
        sSettingsEditor.putString(SETTING_GOOGLE_ID, googleUserId);
        // The Google, Facebook and Microsoft store methods all write the same SETTING_USER_NAME
        // key, so the most recent call's name is the one kept. Each of the matching remove methods
        // clears that shared name too.
        sSettingsEditor.putString(SETTING_USER_NAME, googleUserName);
        commit();
    }

    public static void storeFacebookUserIdAndName(String facebookUserId, String facebookUserName) {
        initSetting();
        sSettingsEditor.putString(SETTING_FACEBOOK_ID, facebookUserId);
        sSettingsEditor.putString(SETTING_USER_NAME, facebookUserName);
        commit();
    }

    public static void storeMicrosoftUserIdAndName(String microsoftUserId, String username) {
        initSetting();
        sSettingsEditor.putString(SETTING_MICROSOFT_ID, microsoftUserId);
        sSettingsEditor.putString(SETTING_USER_NAME, username);
        commit();
    }

    /**
     * Clears the static caches as well as the stored keys, so later getUserId and getUserToken
     * calls reread preferences and return null.
     */
    public static void removeUserIdAndToken() {
        initSetting();
        sUserId = null;
        sUserToken = null;
        sSettingsEditor.remove(SETTING_USER_ID);
        sSettingsEditor.remove(SETTING_USER_TOKEN);
        commit();
    }

    public static void removeGoogleUserIdAndName() {
        initSetting();
        sSettingsEditor.remove(SETTING_GOOGLE_ID);
        sSettingsEditor.remove(SETTING_USER_NAME);
        commit();
    }

    public static void removeFacebookUserIdAndName() {
        initSetting();
        sSettingsEditor.remove(SETTING_FACEBOOK_ID);
        sSettingsEditor.remove(SETTING_USER_NAME);
        commit();
    }

    public static void removeMicrosoftUserIdAndName() {
        initSetting();
        sSettingsEditor.remove(SETTING_MICROSOFT_ID);
        sSettingsEditor.remove(SETTING_USER_NAME);
        commit();
    }

    public static String getGoogleId() {
        initSetting();
        return sSettings.getString(SETTING_GOOGLE_ID, null);
    }

    public static String getFacebookId() {
        initSetting();
        return sSettings.getString(SETTING_FACEBOOK_ID, null);
    }

    public static String getMicrosoftId() {
        initSetting();
        return sSettings.getString(SETTING_MICROSOFT_ID, null);
    }

    public static String getUserName() {
        initSetting();
        return sSettings.getString(SETTING_USER_NAME, null);
    }

    /**
     * Reads the stored ID once and caches it. A null result is not cached, so the ID is reread on
     * each call until a value exists.
     */
    public static String getUserId() {
        initSetting();
        if (sUserId == null)
            sUserId = sSettings.getString(SETTING_USER_ID, null);
        return sUserId;
    }

    /**
     * Decrypts only when the cache is empty and a ciphertext is stored. A failed decryption leaves
     * the cache null, so the next call tries again.
     */
    public static String getUserToken() {
        initSetting();
        if (sUserToken == null) {
            String encryptedToken = sSettings.getString(SETTING_USER_TOKEN, null);
            if (encryptedToken != null)
                sUserToken = decryptString(encryptedToken);
        }
        return sUserToken;
    }

    /**
     * Saves the push registration ID together with the app version from StaticHelpers, in one
     * commit.
     */
    public static void storeRegistrationId(String registrationId) {
        initSetting();
        sSettingsEditor.putString(SETTING_REG_DEVICE_ID, registrationId);
        int appVersion = StaticHelpers.getAppVersion();
        sSettingsEditor.putInt(SETTING_APP_VERSION, appVersion);
        commit();
    }

    /**
     * Returns null until storeRegistrationId has run; DeviceIDService.registerDevice uses that
     * null to decide whether to register.
     */
    public static String getRegistrationId() {
        initSetting();
        return sSettings.getString(SETTING_REG_DEVICE_ID, null);
    }

    public static void setLastNotificationCheckDate() {
        initSetting();
        // Stored as milliseconds since the epoch.
        sSettingsEditor.putLong(SETTING_LAST_NOTIFICATION_CHECK_DATE, System.currentTimeMillis());
        commit();
    }

    public static Date getLastNotificationCheckDate() {
        initSetting();
        // When the date was never set, the default 0 yields the epoch (time zero), which is
        // earlier than any real check time.
        return new Date(sSettings.getLong(SETTING_LAST_NOTIFICATION_CHECK_DATE, 0));
    }

    public static void setUnreadNotificationCount(int unreadNotificationCount) {
        initSetting();
        sSettingsEditor.putInt(SETTING_UNREAD_NOTIFICATION_COUNT, unreadNotificationCount);
        commit();
    }

    public static int getUnreadNotificationCount() {
        initSetting();
        // Defaults to 0 when no count has been saved.
        return sSettings.getInt(SETTING_UNREAD_NOTIFICATION_COUNT, 0);
    }

    public static void setHasSignedInPreviously() {
        initSetting();
        sSettingsEditor.putBoolean(SETTING_HAS_SIGNED_IN_PREVIOUSLY, true);
        commit();
    }

    public static boolean getHasSignedInPreviously() {
        initSetting();
        return sSettings.getBoolean(SETTING_HAS_SIGNED_IN_PREVIOUSLY, false);
    }

    public static int getSearchRadiusIndex() {
        initSetting();
        // Falls back to Header's default dropdown index when nothing has been saved.
        return sSettings.getInt(SETTING_SEARCH_RADIUS_INDEX, Header.DEFAULT_SEARCH_RADIUS_DROPDOWN_INDEX);
    }

    public static void setSearchRadiusIndex(int index) {
        initSetting();
        sSettingsEditor.putInt(SETTING_SEARCH_RADIUS_INDEX, index);
        commit();
    }

    public static float getCoverPhotoAspectRatio() {
        initSetting();
        // Returns 0 when no ratio has been saved.
        return sSettings.getFloat(SETTING_COVER_PHOTO_ASPECT_RATIO, 0);
    }

    public static void setCoverPhotoAspectRatio(float value) {
        initSetting();
        sSettingsEditor.putFloat(SETTING_COVER_PHOTO_ASPECT_RATIO, value);
        commit();
    }

    public static void setInterestsSelected(boolean isInterestsSelected) {
        initSetting();
        sSettingsEditor.putBoolean(SETTING_INTERESTS_SELECTED, isInterestsSelected);
        commit();
    }

    public static boolean isInterestsSelected() {
        initSetting();
        return sSettings.getBoolean(SETTING_INTERESTS_SELECTED, false);
    }

    public static void setUserHomeLocation(double latitude, double longitude) {
        initSetting();
        // The coordinates are narrowed to float, which keeps about seven significant digits; for
        // example, 47.6062095 is stored as roughly 47.60621.
        sSettingsEditor.putFloat(SETTING_USER_HOME_LOCATION_LATITUDE, (float) latitude);
        sSettingsEditor.putFloat(SETTING_USER_HOME_LOCATION_LONGITUDE, (float) longitude);
        commit();
    }

    public static Location getUserHomeLocation() {
        initSetting();
        // Returns a Location only when both keys exist. If either one is missing, the result is
        // null rather than a 0,0 point.
        return sSettings.contains(SETTING_USER_HOME_LOCATION_LATITUDE) &&
                sSettings.contains(SETTING_USER_HOME_LOCATION_LONGITUDE)
                ? new Location(sSettings.getFloat(SETTING_USER_HOME_LOCATION_LATITUDE, 0),
                sSettings.getFloat(SETTING_USER_HOME_LOCATION_LONGITUDE, 0))
                : null;
    }

    /**
     * Removing both keys makes getUserHomeLocation return null.
     */
    public static void removeUserHomeLocation() {
        initSetting();
        sSettingsEditor.remove(SETTING_USER_HOME_LOCATION_LATITUDE);
        sSettingsEditor.remove(SETTING_USER_HOME_LOCATION_LONGITUDE);
        commit();
    }

    public static void setLastFeedbackCardShownDate() {
        initSetting();
        sSettingsEditor.putLong(SETTING_LAST_FEEDBACK_CARD_SHOWN_DATE, System.currentTimeMillis());
        commit();
    }

    /**
     * As with the notification check date, a value that was never set reads back as the epoch.
     */
    public static Date getLastFeedbackCardShownDate() {
        initSetting();
        return new Date(sSettings.getLong(SETTING_LAST_FEEDBACK_CARD_SHOWN_DATE, 0));
    }
}
