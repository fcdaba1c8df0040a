/*
 * Validates indicator values such as domains, IPs, URLs and SHA-1 hashes. All but the SHA-1 check
 * go through the native rule library, which is loaded once after construction; SHA-1 is checked
 * with a regex.
 */
package com.pelsavio.pixiebob.source.service;

import com.sun.jna.Native;

import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class RuleManager {
    /**
     * Matches exactly 40 hex digits in either case.
     */
    private static final Pattern sha1Pattern = Pattern.compile("^[0-9a-fA-F]{40}$");
    private Logger logger = Logger.getLogger(getClass());
    private RuleLibrary ruleLib;

    @PostConstruct
    public void init() {
        register();
    }

    /**
     * The length passed is the Java character count of value.
     */
    public boolean validateDomain(String value) {
        return isValid(ruleLib.ns_validateRule_FQDN(value, value.length()));
    }

    public boolean validateIP(String value) {
        return isValid(ruleLib.ns_validateRule_IP(value, value.length()));
    }

    public boolean validateSha1(String value) {
        return sha1Pattern.matcher(value).matches();
    }

    public boolean validateURL(String value) {
        return isValid(ruleLib.ns_validateRule_URL(value, value.length()));
    }

    /**
     * The native validators return 0 for a valid rule.
     */
    private boolean isValid(int result) {
        return result == 0;
    }

    private void register() {
        ruleLib = Native.loadLibrary(RuleLibrary.LIBRARY_NAME_RULE, RuleLibrary.class);
    }
}
