/*
 * Decides whether a Uri's host appears in the blacklist supplied by AdsConfigManager.
 * isBlacklisted derives host1, the registrable domain (the last two labels, or three under the
 * listed two-part country suffixes), and host2, the same domain with one more label.
 * isHostBlacklisted then checks the full host, host1 and host2 in that order. recordBlock has an
 * empty body, so a match only logs and returns true.
 */
package news.feed;

import android.net.Uri;
import android.util.Patterns;

import app.config.AdsConfigManager;
import app.feeds2.LogUtil;

import it.lannorio.newsengine.CrashWrapperApp;

import java.util.ArrayList;
import java.util.Collections;

public abstract class BlacklistChecker {
    private static void recordBlock(CrashWrapperApp app, String url, String host) {
    }

    public static boolean isBlacklisted(CrashWrapperApp app, Uri uri) {

        if (uri == null) {
            return false;
        }
        String[] hostParts;
        String host1;
        String host2 = null;
        if (uri.getHost() != null) {
            if (!Patterns.IP_ADDRESS.matcher(uri.getHost()).matches()) {
                hostParts = uri.getHost().split("\\.");
                if (hostParts.length < 2) {
                    // A single-label host such as "localhost" returns false here, before the list
                    // is consulted.
                    return false;
                }
                // Example: "a.news.example.co.uk" splits into five labels, so host1 is first
                // "co.uk". That matches a suffix, so host1 becomes "example.co.uk" and host2
                // becomes "news.example.co.uk".
                host1 = hostParts[hostParts.length - 2] + "." + hostParts[hostParts.length - 1];
                if (hostParts.length > 2) {
                    host2 = hostParts[hostParts.length - 3] + "." + host1;
                    if ("co.uk".equals(host1) || "co.id".equals(host1) || "com.tw".equals(host1) || "com.ar".equals(host1) || "com.br".equals(host1) || "com.my".equals(host1) || "com.mx".equals(host1) || "net.au".equals(host1) || "com.au".equals(host1) || "com.uy".equals(host1)) {
                        // under these suffixes the domain itself has three labels
                        host1 = host2;
                        if (hostParts.length > 3) {
                            host2 = hostParts[hostParts.length - 4] + "." + host1;
                        } else {
                            host2 = null;
                        }
                    }
                }
            } else {
                // An IP address is matched only as a whole, with host2 left null.
                host1 = uri.getHost();
            }
        } else {
            host1 = null;
        }
        return isHostBlacklisted(app, uri, host1, host2);
    }

    private static boolean isHostBlacklisted(CrashWrapperApp app, Uri uri, String host1, String host2) {

        ArrayList list = AdsConfigManager.getInstance().getBlacklist();
        // With no list loaded, every Uri is allowed.
        if (list == null || list.size() == 0) {
            LogUtil.logInfo("BLIST", "blacklist not loaded " + host1);
            return false;
        }
        String scheme = uri.getScheme();
        // This is a substring test, so any scheme containing "mailto" is allowed.
        if (scheme != null && scheme.contains("mailto")) {
            return false;
        }
        // Once a list is loaded, a Uri without a host counts as blocked, except for mailto.
        if (uri.getHost() == null) {
            recordBlock(app, uri.toString(), "Host Null");
            return true;
        }
        // Collections.binarySearch gives defined results only if the list is sorted ascending in
        // natural String order.
        int x = Collections.binarySearch(list, uri.getHost());
        if (x >= 0) {
            LogUtil.forceLogInfo("BLIST", "blisted " + uri.getHost());
            recordBlock(app, uri.toString(), uri.getHost());
            return true;
        }
        if (host1 != null) {
            x = Collections.binarySearch(list, host1);
            if (x >= 0) {
                LogUtil.forceLogInfo("BLIST", "blisted " + host1);
                recordBlock(app, uri.toString(), host1);
                return true;
            }
            if (host2 != null) {
                x = Collections.binarySearch(list, host2);
                if (x >= 0) {
                    LogUtil.forceLogInfo("BLIST", "blisted " + host2);
                    recordBlock(app, uri.toString(), host2);
                    return true;
                }
            }
            LogUtil.forceLogInfo("BLIST", "not blisted " + host1);
        }
        return false;

    }

}
