/*
 * Package-private fields only; code in the same package reads and writes them directly.
 */
package jp.co.gu3.download;

import java.net.URL;

// one queued download: where from, where to, and the native handler it reports to.

public class Task {
	long handler;
	URL url;
	String writeTo;
}
