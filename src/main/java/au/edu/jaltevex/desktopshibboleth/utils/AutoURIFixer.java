/*
 * Removes ".." path segments from a URI: the text is URL-encoded so each "/" becomes "%2F", split
 * there, each ".." blanks itself and the piece before it, and the non-blank pieces are rejoined
 * and decoded.
 */
package au.edu.jaltevex.desktopshibboleth.utils;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;

public class AutoURIFixer {
    public static URI autoURIFix(URI uri) throws URIException {
        return new URI(resolvePath(uri.toString()),true);
    }

    private static String resolvePath(String url) {
        String FORTH_SLASH = "%2F";
        url = URLEncoder.encode(url);
        String[] tokens = url.split(FORTH_SLASH);
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i].equals("..")) {
                tokens[i] = "";
                // drops the nearest segment before it that an earlier ".." has not dropped already
                int j = i - 1;
                while (j > 0 && tokens[j].length() == 0) j--;
                if (j >= 0) tokens[j] = "";
            }
        }
        String finalUrl = "";
        for (int i = 0; i < tokens.length; i++) if (tokens[i].length() > 0) finalUrl += FORTH_SLASH + tokens[i];
        // split drops trailing empty pieces, so a trailing slash is added back here.
        if (url.endsWith(FORTH_SLASH)) finalUrl += FORTH_SLASH;
        finalUrl = finalUrl.replace("%3A%2F", "%3A%2F%2F");
        finalUrl = URLDecoder.decode(finalUrl.substring(FORTH_SLASH.length()));
        return finalUrl;
    }
}
