package com.ge.predixsdk.branding;

import com.zalnoren.tools.builder.model.BundleModel;
import com.zalnoren.tools.builder.model.ComponentModel;
import com.zalnoren.tools.builder.model.ImageDescriptionModel;
import com.zalnoren.tools.builder.model.ModelFactory;
import com.zalnoren.tools.builder.ui.spi.ComponentSelectionPanel;
import com.zalnoren.tools.common.PDEUtils;
import com.zalnoren.tools.common.TargetPlatformFilterManager;
import com.zalnoren.tools.common.ui.SelectionPanel;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.IStatusHandler;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * SampleBundlesPanel tab in the Predix Target Platform Builder Wizard.
 */
public final class SampleBundlesPanel implements ComponentSelectionPanel {
	private static final String TOKEN_SEPARATOR = ",";
	private static final String DEPENDENCY = ".dependency";
	private static final String GENERIC_FEATURE = "generic";

	private SelectionPanel panel;
	private ImageDescriptionModel imageDescrModel;
	private IStatus status;

	private List<BundleModel> editorBundles;
	private List<BundleModel> allBundles;

	private Properties props = new Properties();
	private Properties featureProps;

	private List<String> samplesList;
	private List<String> keyList;

	public SampleBundlesPanel() {
		// initialized the status object
		status = new Status(IStatus.OK, "com.ge.predixsdk.branding",
				NLSMessages.SampleBundlesPanel_Status);

        // loading the samplebundle.properties
        try (InputStream is = new URL(Activator.getDefault().getBundle().getEntry("/"), "samplebundle.properties").openStream();) {
            props.load(is);

            String samples = props.getProperty("predix.samples");
            if (samples != null) {
                String[] samplesArray = samples.split(TOKEN_SEPARATOR);
                String[] keysArray = props.getProperty("predix.keys").split(TOKEN_SEPARATOR);
                
                if (samplesArray.length != keysArray.length) {
                    throw new IllegalArgumentException("Corrupt samplebundle.properties.");
                }
                
                samplesList = new ArrayList<String>(Arrays.asList(samplesArray));
                keyList = new ArrayList<String>(Arrays.asList(keysArray));
            }
        } catch (IOException ioe) {
            Activator.getDefault().logError("Failed to read samplebundle.properties.", ioe);
        }
       
        if (samplesList == null) {
            samplesList = new ArrayList<String>();
            keyList = new ArrayList<String>();
        }
        
	    // now loading the feature.properties for reference
	    featureProps = new Properties();

		try (InputStream is = new URL(Activator.getDefault().getBundle().getEntry("/"), "feature.properties").openStream();) {
			featureProps.load(is);
		} catch (IOException ioe) {
		    Activator.getDefault().logError("Failed to read feature.properties.", ioe);
		}
	}

	/**
	 * Called at the first creation of the SamplesBundlePanel. It retrieves the
	 * editor and active bundles from the Target Platform. Then based on which of
	 * the sample bundles is already added to the the tpdef, those samples
	 * will no longer show up on the List UI.
	 */
	@Override
	public void initialize(ImageDescriptionModel imageDescriptionModel,
			IRunnableContext runnableContext, IStatusHandler statusHandler) {
		imageDescrModel = imageDescriptionModel;

		// retrieve bundles from within the editor
		editorBundles = getEditorBundles();

		// retrieve all the bundles within the Target Platform
		allBundles = getAllBundles();
				
		// for each sample listed, we need to check to see if all the bundles listed are in the editor.		
		for (int i = keyList.size()-1; i >=0; i--) {
			String key = keyList.get(i);
			if (isAllBundlesLoadedForSamples(key)) {
				// remove the entries that are loaded already from the UI.
				samplesList.remove(i);
				keyList.remove(i);
			}
		}
	}

	/**
	 * Create and initialize the List UI.
	 */
	@Override
	public Control createContents(Composite parent, boolean multiSelectable) {
		panel = new SelectionPanel(parent, multiSelectable ? SWT.NONE
				: SWT.SINGLE);
		panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// add the samplesList as the options in the UI
		panel.setItems(samplesList.toArray(new String[samplesList.size()]));

		return panel;
	}

	@Override
	public String getComponentType() {
		return NLSMessages.SampleBundlesPanel_ComponentType;
	}

	/**
	 * Returns the bundles to add for the selected samples, including the
	 * generic bundles and the samples' feature dependencies.
	 */
	@Override
	public ComponentModel[] getSelected() {
		Object[] selected = panel.getSelected();
		if (selected == null || selected.length == 0) {
			return new ComponentModel[0];
		}

		List<ComponentModel> result = new ArrayList<>();
		
		// Always add Predix dependencies
		addFeatures(GENERIC_FEATURE, result);
		
		// iterate the selected sample options
		for (Object obj: selected) {
			// Find the properties key
			int nIndex = samplesList.indexOf(obj);
			String key = keyList.get(nIndex);

			// Get the dependencies
			String dependencyList = props.getProperty(key +  DEPENDENCY);
			if (dependencyList != null && dependencyList.length() > 0) {
				// Process dependencies
				String[] dependencyKeys = dependencyList.split(TOKEN_SEPARATOR);
				for (String dependencyKey : dependencyKeys) {
					addFeatures(dependencyKey.trim(), result);
					String featureList = featureProps.getProperty(dependencyKey.trim() +  DEPENDENCY);
					if (featureList != null && featureList.length() > 0) {
						// Process dependencies
						addFeatures(featureList, result);
					}
				}
			}	
			
			// add the current sample set just selected
			addSamples(key, result);
		}
		
		return result.toArray(new ComponentModel[result.size()]);
	}
	
    /**
     * A support method to verify if all the bundles are loaded within
     * the editor for a given sample.
     * 
     * @param key - A single key for a given set of bundles for a targeted sample.
     * @return true if all the bundles associated within the key is within the
     * editor's bundle list.
     */
	private boolean isAllBundlesLoadedForSamples(String key) {
        // split the string into individual bundle names.
        String[] nameList = props.getProperty(key).split(TOKEN_SEPARATOR); 
        
        // check to see that every bundle associated with each key is within
        // the list of editors in the UI.
        for (String name : nameList) {
        	BundleModel model = findBundleInList(name, editorBundles);
        	
        	// if any of the bundle is not found, we evaluate as false.
        	if (model == null) {
        		return false;
        	}
        }
        
        // at this point only true will be returned.
        return true;
	}

	/**
	 * A support method to add a sample after being selected to the existing
	 * component model result for loading.
	 * 
	 * @param key - A single key for a given set of bundles for a targeted sample.
	 * @param result - The result of each sample that was selected to be added to the editor.
	 */
	private void addSamples(String key, List<ComponentModel> result) {
        String[] nameList = props.getProperty(key).split(TOKEN_SEPARATOR);

        for (String s : nameList) {
        	// check to see that each bundle for a given sample exists within
        	// the targeted repository.
            BundleModel model = findBundleInList(s, allBundles);
            
            if (model == null) {
            	Activator.getDefault().logError("Could not find bundle: " + s);
            } else {
            	// make sure that the existing selected sample bundle was not
            	// already added.
            	BundleModel editorModel = findBundleInList(s, editorBundles);
    			if(editorModel == null && !result.contains(model)) {
            		// we don't need to load if it already exists
            		result.add(model);
    			}
            }
        }
	}

	/**
	 * A support method to add features, given as a comma-separated list of
	 * keys, to the existing component model result for loading.
	 * 
	 * @param key - Comma-separated keys of feature bundle sets.
	 * @param result - The result of each feature that was selected to be added to the editor.
	 */
	private void addFeatures(String key, List<ComponentModel> result) {
		if (key == null || key.length() == 0) {
			return;
		}
		
        String[] features = key.split(TOKEN_SEPARATOR);
        for (String feature : features) {
            String[] nameList = featureProps.getProperty(feature.trim()).split(TOKEN_SEPARATOR);
            for (String s : nameList) {
            	// check to see that each bundle for a given feature exists within
            	// the targeted repository.
                BundleModel model = findBundleInList(s, allBundles);
                
                if (model == null) {
                	Activator.getDefault().logError("Could not find bundle: " + s);
                } else {
                	// make sure that the existing selected feature bundle was not
                	// already added.
                	BundleModel editorModel = findBundleInList(s, editorBundles);
        			if(editorModel == null && !result.contains(model)) {
                		// we don't need to load if it already exists
        				result.add(model);
        			}
                }
            }
        }
	}

	/**
	 * This is support method to find a bundle within a given list.
	 * 
	 * @param name - the name of the bundle.
	 * @param list - the List of bundle model.
	 * @return if the given named bundle is within the List, it is returned else null.
	 */
	private BundleModel findBundleInList(String name, List<BundleModel> list) {
		for (BundleModel model : list) {
			if (name.trim().equals(model.getSymbolicName().trim())) {
				return model;
			}
		}
		
		return null;
	}

	/**
	 * The status of this instance.
	 */
	@Override
	public IStatus getStatus() {
		return status;
	}

	/**
	 * The current list of bundles within the editor
	 * 
	 * @return a List of bundle model within the editor.
	 */
	private List<BundleModel> getEditorBundles() {
		return imageDescrModel.getComponents(BundleModel.class);
	}

	/**
	 * The list of all bundles that can be installed into the current editor's Target Platform.
	 * 
	 * @return a List of bundle available to this editor's Target Platform.
	 */
	private List<BundleModel> getAllBundles() {
		List<BundleModel> list = new ArrayList<>();

		IPluginModelBase[] all = PDEUtils.getActiveBundles();
		TargetPlatformFilterManager filter = TargetPlatformFilterManager
				.getInstance();
		if (filter != null) {
			all = filter.filter(all);
		}
		for (IPluginModelBase model : all) {
			list.add(ModelFactory.createBundle(model));
		}

		return list;
	}
}
