/*
 * Serves a Technician Console page in the web console and accepts file uploads posted to it.
 * Rendering prints an HTML template read once at construction, after first setting a variable that
 * describes where uploads are pushed. A POST with action=upload reads the multipart items the
 * console has already parsed into a request attribute and rejects empty file parts. It then checks
 * destdir and each file name against allowed patterns and hands each file to the config manager
 * that Activator tracks. The reply is JSON describing the first stored file, or the error text.
 */
package com.ge.dspmicro.webconsole.techconsole;

import com.ge.dspmicro.webconsole.techconsole.model.FileInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.felix.webconsole.DefaultVariableResolver;
import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.apache.felix.webconsole.WebConsoleUtil;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TechConsolePlugin for OSGI webconsole. This will dynamically generate a menu within the wbeconsole.
 *
 */
public class TechConsolePlugin extends SimpleWebConsolePlugin {

	/**
	 * All user-visible text goes through this shared lookup, which falls back to the key itself
	 * when the bundle or key is missing.
	 */
	private static TechConsoleResources _resources = TechConsoleResources.getInstance();

	private static final String CLOUD_UPLOAD_DESCRIPTION = "cloudUploadDescription";
	// The keys of the parameters handled in this class
	private static final String KEY_UPLOAD_FILE_ITEMS = "filesToUpload";
	/**
	 * Request attribute where the console keeps parsed multipart parameters, a map from field name
	 * to FileItem array; upload reads this map instead of the request body.
	 */
	private static final String KEY_FILE_UPLOAD_INFO_MAP = "org.apache.felix.webconsole.fileupload";
	private static final String KEY_ACTION = "action";
	private static final String UPLOAD_ACTION = "upload";
	private static final String FILE_UPLOAD_RESPONSE_TYPE = "application/json";
	private static final String KEY_DEST_DIR = "destdir";

	// The logger
	static Logger _logger = LoggerFactory.getLogger(TechConsolePlugin.class);
    private static final String CATEGORY = "Technician Console"; // the category
    private static final long serialVersionUID = 6616444879517733819L;
    private static final String TITLE = "%plugin.title";// will be encoded via property bundle
    private static final String LABEL = "techconsole"; // the label, this is how you access the webconsole. Example lable of techconsole shows up as /system/console/techconsole
    private static final String[] CSS_REFS =  {"/techconsole/res/css/bootstrap.min.css",
													"/techconsole/res/css/bootstrap-theme.min.css",
													"/techconsole/res/css/app.css"           }; // you can specify CSS styles
    private final String TEMPLATE; //If you want to use a more complicated html, css, js structure.  You can do so here.

    private final ObjectMapper mapper = new ObjectMapper();

    public TechConsolePlugin()
    {
        super(LABEL, TITLE, CSS_REFS);
        // Read once, so the same template string is served on every render.
        TEMPLATE = readTemplateFile("/res/body.html");
    }


    @Override
    protected void renderContent (final HttpServletRequest req, final HttpServletResponse response)
            throws ServletException, IOException
    {
        final PrintWriter pw = response.getWriter();

        // The cast assumes the console hands out a DefaultVariableResolver; any other resolver
        // type fails here with ClassCastException.
        DefaultVariableResolver vars = (DefaultVariableResolver) WebConsoleUtil.getVariableResolver(req);
        // Must be set before the template is printed so the console can substitute the variable
        // into the output.
        vars.put(CLOUD_UPLOAD_DESCRIPTION, getCloudUploadDescription());
        pw.println(TEMPLATE); //will directly inject into the HTML.
    }

    /**
     * Picks one of four message shapes: with or without a config-ready callback, crossed with both
     * URLs or fewer. With one URL, the extra upload URL wins when set; with none, the
     * missing-client error text becomes the argument. The callback variant passes the extra URL
     * first, the generic variant the cloud URL first.
     */
    private String getCloudUploadDescription() {
    	if (getTechConsoleConfigManager() == null) {
    		return _resources.getString("TechConsole.no_authorize_url");
    	}
    	boolean hasConfigReadyCallback = getTechConsoleConfigManager().isConfigReadyCallbackSet();
    	URL predixCloudUrl = getTechConsoleConfigManager().getPredixCloudServiceUrl();
    	URL extraUploadUrl = getTechConsoleConfigManager().getExtraUploadServiceUrl();
    	boolean hasBothUrl = predixCloudUrl != null && extraUploadUrl != null;
    	boolean noUrl = predixCloudUrl == null && extraUploadUrl == null;
    	if (hasConfigReadyCallback) {
    		if (hasBothUrl) {
	    		return _resources.getString("TechConsole.config.push.both.with.callback.description", extraUploadUrl, predixCloudUrl);
    		} else if (noUrl) {
        		return _resources.getString("TechConsole.config.push.with.callback.description", _resources.getString("TechConsole.config.upload.client.missing.error"));
    		} else {
        		return _resources.getString("TechConsole.config.push.with.callback.description", (extraUploadUrl != null) ? extraUploadUrl : predixCloudUrl);
    		}
    	} else {
    		if (hasBothUrl) {
        		return _resources.getString("TechConsole.config.push.both.generic.description", predixCloudUrl, extraUploadUrl);
	    	} else if (noUrl) {
        		return _resources.getString("TechConsole.config.push.generic.description", _resources.getString("TechConsole.config.upload.client.missing.error"));
    		} else {
        		return _resources.getString("TechConsole.config.push.generic.description", (extraUploadUrl != null) ? extraUploadUrl : predixCloudUrl);
    		}	
    	}

	}

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException
    {
        // destdir is read for every POST but only used, and validated, on the upload path.
        final String action = WebConsoleUtil.getParameter(req, KEY_ACTION);
        final String destDir = WebConsoleUtil.getParameter(req, KEY_DEST_DIR);
        if (UPLOAD_ACTION.equals(action))
        {
            final PrintWriter responseWriter = resp.getWriter();
            resp.setContentType(FILE_UPLOAD_RESPONSE_TYPE);
            // Starts empty, so an upload with no file parts answers {}.
            ObjectNode result = mapper.createObjectNode();
            try
            {
                // Only the first stored file is reported, even when several were uploaded.
                List<FileInfo> filesUploaded = upload(req, destDir);
                if (filesUploaded.size() > 0)
                {
                	result.put("FileName", filesUploaded.get(0).getFileName());
                	result.put("Bytes", filesUploaded.get(0).getBytes());
                	result.put("Timestamp", filesUploaded.get(0).getTimestamp());
                }
            }
            catch (FileConfigException e) {
            	result.put("FileName", e.getFileName());
            	result.put("Error", e.getMessage());
            }
            finally
            {
                responseWriter.write(result.toString());
                responseWriter.close();
            }
        }
        else
        {
            // Any other action falls through to the console's default POST handling.
            super.doPost(req, resp);
        }
    }
    
    /**
     * Returns one FileInfo per non-empty file part, in form order. getFileItems validates every
     * part first, so one empty part rejects the whole batch. A missing manager or a bad name fails
     * inside the loop, after earlier files were already stored.
     */
    private List<FileInfo> upload(HttpServletRequest request, String destDir)
    {
        List<FileInfo> uploadedFiles = new ArrayList<FileInfo>();

        final Map params = (Map) request.getAttribute(KEY_FILE_UPLOAD_INFO_MAP);
        // Without parsed multipart data there is nothing to upload, and doPost then answers {}.
        if (params == null)
        {
            return uploadedFiles;
        }
        
        final FileItem[] filesToUpload = getFileItems(params, KEY_UPLOAD_FILE_ITEMS);
        for (int i = 0; i < filesToUpload.length; i++)
        {
            FileItem fileItem = filesToUpload[i];
            if (_logger.isDebugEnabled()) {
            	_logger.debug("Uploading file: " + fileItem.getName() + " to " + destDir);
            }
            // Looked up per file because the tracked service can come and go; with zero files this
            // check never runs.
            ITechConsoleConfigManager manager = getTechConsoleConfigManager();
            if (manager == null) {
                throw TechConsoleUtil.createFileConfigException(_logger, fileItem.getName(), "TechConsole.config.manager.missing.error", null);
            }
            // A name that fails its pattern throws before this file reaches the manager.
            FileInfo uploadedFile = manager.uploadFile(TechConsoleUtil.sanitizeFolderName(_logger, destDir), TechConsoleUtil.sanitizeFileName(_logger, fileItem.getName()), fileItem);
            uploadedFiles.add(uploadedFile);
        }

        return uploadedFiles;
    }
    
	/**
	 * Collects the non-form-field items stored under name and throws on the first one whose size
	 * is zero or less. A missing entry yields an empty array, and form fields with the same name
	 * are skipped.
	 */
	private FileItem[] getFileItems(final Map params, final String name)
	{
		List<FileItem> files = new ArrayList<FileItem>();
		final FileItem[] items = (FileItem[]) params.get(name);
		if (items != null)
		{
			for (int i = 0; i < items.length; i++)
			{
				if (items[i].isFormField() == false)
				{
					if (items[i].getSize() <= 0)
					{
						throw TechConsoleUtil.createFileConfigException(_logger, items[i].getName(), "TechConsole.config.upload.empty.content.error", null);
					}
					else
					{
						files.add(items[i]);
					}
				}
			}
		}
		return files.toArray(new FileItem[files.size()]);
	}
    /**
     * Category under which the console groups this plugin in its menu.
     */
    public String getCategory() {
    	return CATEGORY;
    }
    
    /**
     * Returns null when no manager service is registered, so callers must check.
     */
    private ITechConsoleConfigManager getTechConsoleConfigManager() {
    	return Activator.techConsoleConfigMgrTracker.getService();
    }
}
