/*
 * Accepts a file when its bare name, without directory, starts with the given prefix and ends with
 * the given suffix; a directory whose name matches is accepted as well.
 */
package com.ixvoza.config.dao;

import java.io.File;
import java.io.FileFilter;

/**
 * Filter out only the translation files 
 * 
 */
public class TranslationFileFilter implements FileFilter {
	
	private String startsWith;
	private String endsWith;

	public TranslationFileFilter(String startsWith, String endsWith) {
		this.startsWith = startsWith;
		this.endsWith = endsWith;
	}

	/* (non-Javadoc)
	 * @see java.io.FileFilter#accept(java.io.File)
	 */
	@Override
	public boolean accept(File pathname) {
		if (pathname.getName().startsWith(startsWith) && pathname.getName().endsWith(endsWith)){
			return true;
		} else {
			return false;
		}
	}

}
