package com.dorderix.obc.command;

import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorderix.container.Logger;
import com.dorderix.utility.BitConverter;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Authenticates the Android device by use of SHA256 checksum.
 */
public class Sha256AuthenticationAlgorithm implements IDeviceAuthenticationAlgorithm {

    /** The identifier for internal use by company. */
    private static final String TEMPORARY_COMPANY_ID = "COMPANY_ID_PLACEHOLDER";

    /**
     * Digest name passed to MessageDigest; changing it breaks agreement with the other side, which
     * hashes the same data.
     */
    private static final String ALGORITHM = "SHA-256";
    private static final String KEY_SEED = "seed";
    private static final String KEY_HASH = "hash";


    private static final String LOG_TAG = Sha256AuthenticationAlgorithm.class.getSimpleName();
    private static final Charset CHARSET_UTF_8 = StandardCharsets.UTF_8;


    private final String mCompanyId;


    /**
     * Constructor for default company identifier.
     */
    public Sha256AuthenticationAlgorithm() {
        Logger.get().v(LOG_TAG, "Sha256AuthenticationAlgorithm(): using predetermined company ID");
        mCompanyId = Sha256AuthenticationAlgorithm.TEMPORARY_COMPANY_ID;
    }


    /**
     * Constructor for an explicit company idenifier.
     *
     * @param companyId the company identifier.
     */
    public Sha256AuthenticationAlgorithm(String companyId) {
        Logger.get().v(LOG_TAG, "Sha256AuthenticationAlgorithm(): using specified company ID");
        mCompanyId = companyId;
    }


    /**
     * Gets the request payload for authentication challenge.
     * @return the payload.
     */
    @Override
    public byte[] getPayload() {
        // A fresh random seed per request means each payload carries a different hash even for the
        // same company ID.
        SecureRandom secureRandom = new SecureRandom();
        int seed = secureRandom.nextInt();

        // data = company-id + seed
        String data = getData(seed);

        // hash = sha256(data)
        byte[] hash = this.getHash(data);

        // return json = { 'seed':seed, 'hash':base64(hash) }
        return generateJson(seed, hash);
    }


    /**
     * Returns true if the ObcDevice is authenticated.
     *
     * @param responsePayload  the response from authentication challenge request.
     * @return true if authenticated, otherwise false.
     */
    @Override
    public boolean isAuthenticated(byte[] responsePayload) {
        // A missing payload counts as not authenticated rather than as an error.
        if (responsePayload == null) {
            Logger.get().w(LOG_TAG, "isAuthenticated(): Null responsePayload");
            return false;
        }

        // Any parse or decode failure, such as non-JSON text, a non-numeric seed or invalid
        // Base64, is caught below and reported as not authenticated.
        try {
            String json = new String(responsePayload, CHARSET_UTF_8);
            JsonParser parser = new JsonParser();
            JsonObject jsonObject = parser.parse(json).getAsJsonObject();

            JsonElement seedElement = jsonObject.get(KEY_SEED);
            JsonElement hashElement = jsonObject.get(KEY_HASH);

            if ((seedElement == null) || (hashElement == null)) {
                Logger.get().d(LOG_TAG, "isAuthenticated(): Invalid responsePayload");
                return false;
            }

            // The reply must carry the seed as a JSON number that fits an int, or getAsInt throws
            // and the result is false.
            final int seed = seedElement.getAsInt();

            final byte[] expectedHash = Base64.decode(hashElement.getAsString(), Base64.DEFAULT);

            // data = company-id + seed
            final String data = getData(seed);

            // hash = sha256(data)
            final byte[] hash = getHash(data);

            // The hash is recomputed from the returned seed with this instance's company ID, so
            // the reply passes only if both sides used the same ID.
            return Arrays.equals(expectedHash, hash);

        } catch (Exception ex) {
            Logger.get().e(LOG_TAG, "isAuthenticated(): Exception", ex);
            return false;
        }
    }


    /**
     * The seed is appended as signed decimal text, e.g. ID "ABC" and seed -42 give "ABC-42".
     */
    private String getData(int seed) {
        String seedText = Integer.toString(seed);
        return mCompanyId + seedText;
    }

    /**
     * Returns an empty array if SHA-256 is unavailable, so the comparison in isAuthenticated then
     * fails unless the reply hash is also empty.
     */
    private byte[] getHash(String data) {
        MessageDigest messageDigest;

        try {
            messageDigest = MessageDigest.getInstance(ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            Logger.get().e(LOG_TAG, "getHash(): NoSuchAlgorithmException", e);
            return new byte[0];
        }

        // getBytes() uses the platform default charset, so a non-ASCII company ID only matches a
        // peer that uses the same encoding.
        messageDigest.update(data.getBytes());
        return messageDigest.digest();
    }

    /**
     * Generates JSON with seed and hash properties.
     *
     * @param seed generated seed integer
     * @param hash bytes for SHA256 checksum calculated from seed, this company-id
     * @return the JSON payload
     */
    private byte[] generateJson(int seed, byte[] hash) {
        JsonObject jsonObject = new JsonObject();
        // Base64.DEFAULT adds a trailing line break, which ends up inside the JSON string value.
        String hashAsBase64 = Base64.encodeToString(hash, Base64.DEFAULT);

        jsonObject.addProperty(KEY_SEED, seed);
        jsonObject.addProperty(KEY_HASH, hashAsBase64);

        String authData = jsonObject.toString();
        return BitConverter.getBytes(authData).getBytes();
    }
}
