/*
 * Decides whether a media browser caller may connect. The constructor reads the XML resource once
 * and builds a map from each listed package to the set of certificate hashes allowed for it. After
 * that, isKnownCaller only reads the map. It lets the app's own uid and the system uid through at
 * once. Otherwise it looks up the package's signing certificates, hashes each with certificateHash
 * and compares the result against that package's set. Any lookup or parse failure is logged and
 * leads to refusal or to a shorter list, never to an exception.
 */
package com.zenvira.playapod.lib.auto;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.XmlResourceParser;
import android.os.Process;

import com.zenvira.playapod.lib.Log;

import org.xmlpull.v1.XmlPullParser;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Tells whether a media browser caller is this app, the system, or a package listed with its
 * signing certificate in an XML resource (signature elements with a package attribute and key
 * children holding the SHA-256 of the certificate as colon separated hex bytes).
 */
public class AutomotivePackageValidator {

    public static final String TAG = "AutomotivePackageValidator";

    private final Context _context;
    /**
     * Maps a package name to its allowed hashes, stored uppercase and colon separated exactly as
     * certificateHash formats them, so matching is plain string equality.
     */
    private final Map<String, Set<String>> _knownKeys = new HashMap<>();

    public AutomotivePackageValidator(Context context, int xmlRes) {
        _context = context.getApplicationContext();

        XmlResourceParser parser = _context.getResources().getXml(xmlRes);
        try {
            // Holds the package of the most recent signature element for the key elements after
            // it; keys seen while it is null, before any signature or under one without a package
            // attribute, are skipped.
            String packageName = null;
            int event = parser.next();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    if ("signature".equals(parser.getName())) {
                        packageName = parser.getAttributeValue(null, "package");
                    } else if ("key".equals(parser.getName()) && packageName != null) {
                        String key = parser.nextText().trim().toUpperCase();
                        Set<String> keys = _knownKeys.get(packageName);
                        if (keys == null) {
                            keys = new HashSet<>();
                            // A package named in several signature elements collects all their
                            // keys in this one set.
                            _knownKeys.put(packageName, keys);
                        }
                        keys.add(key);
                    }
                }
                event = parser.next();
            }
        } catch (Exception e) {
            // Keys read before the failure stay in the map and later ones are lost; the
            // constructor still completes.
            Log.e(TAG, "Failed to read allowed callers: " + e.getMessage());
        } finally {
            parser.close();
        }
    }

    public boolean isKnownCaller(String callingPackage, int callingUid) {
        // This app and the system are always allowed.
        if (callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID) {
            return true;
        }

        // An unlisted package is refused here without querying the package manager.
        Set<String> keys = _knownKeys.get(callingPackage);
        if (keys == null) {
            Log.w(TAG, "Caller is not listed: " + callingPackage);
            return false;
        }

        try {
            // A package that is not installed throws here; the catch below logs it and the method
            // falls through to return false.
            PackageInfo info = _context.getPackageManager().getPackageInfo(callingPackage, PackageManager.GET_SIGNATURES);
            if (info.signatures != null) {
                for (Signature signature : info.signatures) {
                    // One matching certificate among several signatures is enough.
                    if (keys.contains(certificateHash(signature.toByteArray()))) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to read caller signature: " + e.getMessage());
        }

        Log.w(TAG, "Caller signature does not match: " + callingPackage);
        return false;
    }

    private static String certificateHash(byte[] certificate) throws Exception {
        // A SHA-256 digest is 32 bytes, giving 32 uppercase hex pairs joined by 31 colons (95
        // characters); %02X prints a negative byte such as 0xFF as FF, and 0x0A as 0A.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate);
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < digest.length; i++) {
            if (i > 0) {
                hex.append(':');
            }
            hex.append(String.format("%02X", digest[i]));
        }
        return hex.toString();
    }
}
