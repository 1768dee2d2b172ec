/*
 * Lists the image files bundled in the APK assets below mBasePath. The public override starts a
 * recursive walk with AssetManager.list at the base path with no prefix. It returns the relative
 * paths of files whose extension is png or jpg, ignoring case. An IOException at any level ends
 * the walk of that folder quietly and keeps what was collected.
 */
package net.jalsavo.papyrus;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusAssetImageRegistry extends PapyrusImageRegistry {

	public PapyrusAssetImageRegistry(String basePath) {
		super(basePath);
	}
	
	protected ArrayList<String> enumerateImageFiles() {
		ArrayList<String> imageNames = new ArrayList<String>();
		AssetManager assetManager = BaseKit.getAssetManager();
		
		this.enumerateImageFiles(assetManager, imageNames, null);
		
		return imageNames;
	}
	
	/**
	 * partialPath is the path relative to mBasePath and null at the top level, so collected names
	 * stay relative, e.g. covers/a.png for a file at mBasePath/covers/a.png.
	 */
	private void enumerateImageFiles(AssetManager assetManager, ArrayList<String> imageNames, String partialPath) {
		try {
			String path;
			if (partialPath != null)
				path = BKString.getStringByAppendingPathComponent(mBasePath, partialPath);
			else
				path = mBasePath;
			
			for (String fileName : assetManager.list(path)) {
				// The extension is lowercased so PNG and Jpg match too, while jpeg and other image
				// types are not collected.
				String extName = BKString.getPathExtension(fileName).toLowerCase();
				if (extName.equals("png") || extName.equals("jpg")) {
					if (partialPath != null)
						imageNames.add(BKString.getStringByAppendingPathComponent(partialPath, fileName));
					else
						imageNames.add(fileName);
				}
				else {
					// anything that is not an image is treated as a subdirectory
					this.enumerateImageFiles(assetManager, imageNames, BKString.getStringByAppendingPathComponent(partialPath, fileName));
				}
			}
		}
		catch (IOException ex) {
			// just ignore
		}
	}
}
