/*
 * Lists the PNG and JPG files under the registry's base path, descending into subdirectories, and
 * returns their paths relative to that base for the image registry.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKString;

public class PapyrusFileImageRegistry extends PapyrusImageRegistry
{
    PapyrusFileImageRegistry(String basePath)
    {
        super(basePath);
    }
    
    @Override
    protected ArrayList<String> enumerateImageFiles()
    {
        ArrayList<String> imageNames = new ArrayList<String>();
        enumerateImageFiles(imageNames, null);
        return imageNames;
    }
    
    /**
     * directory is relative to mBasePath and is null for the base itself; found names get the same
     * relative prefix, so b.PNG in base/a is added as a/b.PNG.
     */
    private void enumerateImageFiles(ArrayList<String> imageNames, String directory)
    {
        String currentDirectory;
        if (directory != null) {
            currentDirectory = BKString.getStringByAppendingPathComponent(mBasePath, directory);
        } else {
            currentDirectory = mBasePath;
        }
               
        String[] fileNames = BKFileManager.getContentsOfDirectoryAtPath(currentDirectory);
        if (fileNames != null) {
            for (String fileName : fileNames) {
                // Lower-casing makes the match case-insensitive, so .PNG and .Jpg both count.
                String extension = BKString.getPathExtension(fileName).toLowerCase();
                if (extension.equals("png") || extension.equals("jpg")) {
                    if (directory != null) {
                        imageNames.add(BKString.getStringByAppendingPathComponent(directory, fileName));
                    } else {
                        imageNames.add(fileName);
                    }
                } else {
                    // Every other entry is treated as a directory and listed in turn; a null
                    // listing adds nothing.
                    String subDirectory = BKString.getStringByAppendingPathComponent(directory, fileName);
                    enumerateImageFiles(imageNames, subDirectory);
                }
            }
        }
    }
}
