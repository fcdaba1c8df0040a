package com.pelsavio.pixiebob.source.service;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("challengeAuthManager")
public class ChallengeAuthManager {

    @Autowired
    private SystemSettingManager systemSettingManager;

    private Logger logger = LogManager.getLogger(ChallengeAuthManager.class);


    /**
     * @param challengeResponse digest to be verified
     * @param nonce             nonce part of the digest source
     * @param timestamp         timestamp part of the digest source
     * @return true if the response is the SHA-512 hex of timestamp, nonce and API key
     */
    public boolean verifyChallenge(String challengeResponse, String nonce, String timestamp) {
        String apiKey = systemSettingManager.getApiKey();
        // The order is timestamp, then nonce, then API key, with no separators. For example, "100"
        // and "ab" hash "100ab" plus the key.
        String source = String.format("%s%s%s", timestamp, nonce, apiKey);

        // Hash case is ignored. A null response compares unequal, so it returns false.
        return DigestUtils.sha512Hex(source).equalsIgnoreCase(challengeResponse);
    }
}
