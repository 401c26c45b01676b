/*
 * Immutable record of one IP address: the accounts seen on it (newest first), when it was first
 * and last seen, and how many logins it has counted. Every with-method returns a new copy instead
 * of changing this one.
 */
package com.obrelio.data;

import java.time.Instant;
import java.util.List;
import java.util.stream.Stream;

public record IpRecord(
    String ip,
    List<String> uuids,
    Instant firstSeen,
    Instant lastSeen,
    int loginCount
) {
    public static IpRecord create(String ip) {
        return new IpRecord(
            ip,
            List.of(),
            Instant.now(),
            Instant.now(),
            1
        );
    }
    
    /**
     * A UUID already in the list only refreshes lastSeen and adds one login; a new UUID also goes
     * to the front of the list.
     */
    public IpRecord withUuid(String uuid) {
        if (uuids.contains(uuid)) {
            return new IpRecord(ip, uuids, firstSeen, Instant.now(), loginCount + 1);
        }
        return new IpRecord(
            ip,
            Stream.concat(Stream.of(uuid), uuids.stream()).toList(),
            firstSeen,
            Instant.now(),
            loginCount + 1
        );
    }
    
    public IpRecord withUuids(List<String> newUuids, int maxUuids) {
        return new IpRecord(
            ip,
            newUuids,
            firstSeen,
            Instant.now(),
            loginCount
        );
    }
}
