/*
 * Wraps another HttpContext and hands security checks and MIME types to it. Resource lookup treats
 * the requested name as a file system path and answers only for regular files inside the logs
 * root.
 */
package com.zalnoren.tee.log.manager.impl;

import com.zalnoren.tee.log.manager.LogsManager;
import com.zalnoren.tee.remote.impl.Activator;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;

public final class LogsHttpContext implements HttpContext {

	private final HttpContext base;
	
	public LogsHttpContext(HttpContext base) {
		this.base = base;
	}
	
	public boolean handleSecurity(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		return base.handleSecurity(request, response);
	}

	public URL getResource(String name) {
        File file = new File(name);
        // Returns null for directories, for paths that cannot be resolved and whenever the
        // projects root is unknown.
        if (!isInsideLogsRoot(file)) {
            return null;
        }
        if (file.isFile()) {
            try {
                return file.toURL();
            } catch (MalformedURLException e) {
                Activator.error(e.getMessage(), e);
                return null;
            }
        }
        return null;
	}

	public String getMimeType(String name) {
		return base.getMimeType(name);
	}

	private static boolean isInsideLogsRoot(File file) {
		String root = LogsManager.getProjectsRoot();
		if (root == null) {
			return false;
		}
		String path;
		try {
			path = file.getCanonicalPath();
		} catch (IOException e) {
			Activator.debug("Failed to resolve resource " + file, e);
			return false;
		}
		// The separator suffix keeps a sibling such as "/logs2" from matching root "/logs".
		// Canonical paths resolve ".." and links before the comparison.
		String prefix = root.endsWith(File.separator) ? root : root + File.separator;
		return path.equals(root) || path.startsWith(prefix);
	}

}
