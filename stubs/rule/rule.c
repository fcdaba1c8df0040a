/*
 * Stand-in for an outside program: the native rule-validation library that the application
 * loads through JNA, for local runs and tests. Build: gcc -shared -fPIC -o librule.so rule.c
 *
 * Each function gets a string and its length (not necessarily NUL-terminated at length) and
 * returns 0 when it is a valid rule, otherwise a non-zero error code:
 *   1 null/empty/too long, 2 bad IP, 3 bad URL, 4 bad FQDN.
 */
#include <arpa/inet.h>
#include <ctype.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

enum { RULE_OK, RULE_EMPTY, RULE_BAD_IP, RULE_BAD_URL, RULE_BAD_FQDN, RULE_MAX = 4096 };

/* Copies the rule into buf as a C string; returns its length, or -1 when unusable. */
static int copy_rule(const char *rule, int length, char *buf)
{
    if (rule == NULL || length <= 0 || length >= RULE_MAX || memchr(rule, '\0', length) != NULL)
        return -1;
    memcpy(buf, rule, length);
    buf[length] = '\0';
    return length;
}

/* Dotted IPv4 (exactly 4 octets 0-255) or an IPv6 address. */
static int valid_ip(const char *s)
{
    unsigned char addr[16];
    return inet_pton(strchr(s, ':') != NULL ? AF_INET6 : AF_INET, s, addr) == 1;
}

/* Letters/digits/hyphen labels of 1-63 chars, no hyphen at either end, at least two labels,
 * a last label that is not all digits, at most 253 characters, optional trailing dot. */
static int valid_fqdn(const char *s, size_t n)
{
    size_t i, label = 0;
    int labels = 0, digits_only = 1;

    if (n > 0 && s[n - 1] == '.')
        n--;
    if (n == 0 || n > 253)
        return 0;
    for (i = 0; i <= n; i++) {
        if (i == n || s[i] == '.') {
            if (label == 0 || label > 63 || s[i - 1] == '-')
                return 0;
            labels++;
            label = 0;
            if (i < n)
                digits_only = 1;
        } else if (isalnum((unsigned char)s[i]) || (s[i] == '-' && label > 0)) {
            digits_only &= isdigit((unsigned char)s[i]) != 0;
            label++;
        } else {
            return 0;
        }
    }
    return labels >= 2 && !digits_only;
}

/* [scheme://][user@]host[:port][/path|?query|#fragment]; scheme http, https or ftp;
 * host an FQDN, an IPv4 address, "localhost" or an [IPv6] literal. */
static int valid_url(char *s)
{
    char *host = s, *port, *end, *sep = strstr(s, "://"), c;
    long number;

    if (sep != NULL && sep <= s + strcspn(s, "/?#")) { /* a scheme, not "://" inside a path */
        *sep = '\0';
        if (strcasecmp(s, "http") != 0 && strcasecmp(s, "https") != 0 && strcasecmp(s, "ftp") != 0)
            return 0;
        host = sep + 3;
    }
    for (end = host; *end != '\0'; end++)
        if (isspace((unsigned char)*end) || iscntrl((unsigned char)*end))
            return 0;
    host[strcspn(host, "/?#")] = '\0'; /* keep [user@]host[:port] */
    if (strrchr(host, '@') != NULL)
        host = strrchr(host, '@') + 1;
    if (*host == '[') {
        end = strchr(host, ']');
        if (end == NULL || (end[1] != '\0' && end[1] != ':'))
            return 0;
        *end = '\0';
        port = end + 1;
        if (strchr(host + 1, ':') == NULL || !valid_ip(host + 1))
            return 0;
    } else {
        port = host + strcspn(host, ":");
        c = *port;
        *port = '\0';
        if (!valid_ip(host) && !valid_fqdn(host, strlen(host)) && strcasecmp(host, "localhost") != 0)
            return 0;
        *port = c;
    }
    if (*port == '\0')
        return 1;
    number = strtol(port + 1, &end, 10);
    return isdigit((unsigned char)port[1]) && *end == '\0' && number >= 1 && number <= 65535;
}

int ns_validateRule_IP(const char *rule, int length)
{
    char buf[RULE_MAX];
    if (copy_rule(rule, length, buf) < 0)
        return RULE_EMPTY;
    return valid_ip(buf) ? RULE_OK : RULE_BAD_IP;
}

int ns_validateRule_URL(const char *rule, int length)
{
    char buf[RULE_MAX];
    if (copy_rule(rule, length, buf) < 0)
        return RULE_EMPTY;
    return valid_url(buf) ? RULE_OK : RULE_BAD_URL;
}

int ns_validateRule_FQDN(const char *rule, int length)
{
    char buf[RULE_MAX];
    int n = copy_rule(rule, length, buf);
    if (n < 0)
        return RULE_EMPTY;
    return valid_fqdn(buf, (size_t)n) ? RULE_OK : RULE_BAD_FQDN;
}
