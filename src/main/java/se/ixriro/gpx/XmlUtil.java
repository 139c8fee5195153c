/*
 * Holds helpers for building XML text; wrapCdata lets any string be embedded as character data.
 */
package se.ixriro.gpx;

import java.text.SimpleDateFormat;
import java.util.SimpleTimeZone;
import java.util.regex.Pattern;

/** XML utility methods for internal use within the se.ixriro.gpx package. */
public final class XmlUtil {

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); //$NON-NLS-1$

	static {
		dateFormat.setTimeZone(new SimpleTimeZone(0, "UTC")); //$NON-NLS-1$
	}

	private static final Pattern pattern = Pattern.compile("^(\\.\\d+)?(?:Z|([+-])(\\d{2}):(\\d{2}))?$"); //$NON-NLS-1$

	public static String wrapCdata(String string) {
		// A literal ]]> would end the section early, so it is split across two sections; for
		// example, a]]>b becomes <![CDATA[a]]]]><![CDATA[>b]]>.
		return "<![CDATA[" + string.replaceAll("]]>", "]]]]><![CDATA[>") + "]]>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

}
