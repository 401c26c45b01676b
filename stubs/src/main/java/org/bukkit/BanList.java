// Stand-in for the Paper API: a ban list, kept in a file in the server's folder.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

public class BanList {
    public enum Type { NAME, PROFILE }

    private final Properties bans = new Properties();
    private final File file;

    public BanList(File file) {
        this.file = file;
        if (file.exists()) {
            try (Reader in = Files.newBufferedReader(file.toPath())) {
                bans.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public boolean isBanned(String target) {
        return bans.containsKey(target.toLowerCase(Locale.ROOT));
    }

    public String getReason(String target) {
        return bans.getProperty(target.toLowerCase(Locale.ROOT));
    }

    /**
     * expires and source are ignored here, so a ban never lapses; Bukkit ends a ban at its expiry
     * date.
     */
    public synchronized void addBan(String target, String reason, Date expires, String source) {
        bans.setProperty(target.toLowerCase(Locale.ROOT), reason == null ? "Banned" : reason);
        try (Writer out = Files.newBufferedWriter(file.toPath())) {
            bans.store(out, "Bans of the stand-in server");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
