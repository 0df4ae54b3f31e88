package com.zalnoren.tee.log.manager.impl;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;

/**
 * Some Utility methods for dealing with the files 
 * and folders of the log manager.
 * 
 */
public final class Utility {

	private static final FileFilter DIR_FILTER = new FileFilter() {
		public boolean accept(File f) {
			return f.isDirectory();
		}
	};
	
	private static final FileFilter FILES_FILTER = new FileFilter() {
		public boolean accept(File f) {
			return f.isFile();
		}
	};

	private Utility() {}
	
	/**
	 * Lists all the directories inside a File parent.
	 * 
	 * @param parent the directory to list
	 * @return the subdirectories of the parent
	 */
	public static File[] listDirs(File parent) {
		return parent.listFiles(DIR_FILTER);
	}
	
	/**
	 * Lists all the files inside a File parent.
	 * 
	 * @param parent the directory to list
	 * @return the files in the parent
	 */
	public static File[] listFiles(File parent) {
		return parent.listFiles(FILES_FILTER);
	}
	
	/**
	 * Attempts to remove all the subdirectories and files
	 * within the specified dir, and then the dir itself.
	 * 
	 * @param dir the Directory to delete.
	 * @return <code>true</code> if the directory together with
	 * all subdirectories and files within it could be deleted 
	 * and <code>false</code> otherwise.
	 */
	public static boolean deleteDir(File dir) {
		// a link is removed itself, not what it points to
		if (Files.isSymbolicLink(dir.toPath())) {
			return dir.delete();
		}
		// first attempt to delete all the subdirectories
		// of the specified dir
		File[] subdirs = listDirs(dir);
		if (subdirs == null) {
			return false;
		}
		for (int i = 0; i < subdirs.length; i++) {
			if (!deleteDir(subdirs[i])) {
				return false;
			}
		}
		
		// attempt to delete all the files in the specified
		// dir.
		File[] files = listFiles(dir);
		for (int i = 0; i < files.length; i++) {
			if (!files[i].delete()) {
				return false;
			}
		}
		
		// attempt to delete the actual directory
		return dir.delete();
	}
	
}
