/*
 * Upgrades a stored book's images to a new naming scheme, once per book.
 * isMigrationRequiredForBookAtPath decides from book.bon's sbml-version. migrateBookDataAtPath
 * then renames the plain files in the Images folder, records each old-to-new name pair in
 * migration.log, and rewrites imap.bon so its keys follow the renamed files. The rename map built
 * by the private helper is the only state passed between these steps.
 */
package net.jalsavo.papyrus;

import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKBonParser;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.BKString;

public class PapyrusBookMigrator {

    public static void migrateBookDataAtPath(String bookPath) {
        String logPath = new java.io.File(bookPath, "migration.log").getPath();
        // An existing migration.log marks the book as already migrated, so a second call renames
        // nothing and leaves imap.bon untouched.
        if (BKFileManager.fileExistsAtPath(logPath))
            return;
        // 이미지 파일 마이그레이션을 수행한다.
        String imagesPath = new java.io.File(bookPath, "Images").getPath();
        HashMap<String,String> migrationDict = migrateImageFilesInDirectoryPath(imagesPath);
        // 마이그레이션 로그를 작성한다.
        StringBuilder migrationLog = new StringBuilder();
        // HashMap iteration gives the log lines in no set order, one "old: new" line per renamed
        // file.
        for (String key : migrationDict.keySet()) {
            String value = migrationDict.get(key);
            migrationLog.append(String.format("%s: %s\n", key, value));
        }
        BKString.writeStringToFile(migrationLog.toString(), logPath);
        // imap.bon 파일을 새로 작성한다.
        String bonPath = new java.io.File(bookPath, "imap.bon").getPath();
        Object value = BKBonParser.parseContentsOfFile(bonPath);
        // If imap.bon does not parse to a HashMap, the renames and the log stand and imap.bon is
        // left as it was.
        if (value instanceof HashMap) {
            HashMap<String,Object> oldImapDict = (HashMap<String,Object>)value;
            HashMap<String,Object> newImapDict = new HashMap<String,Object>(oldImapDict.size());
            for (String oldName : oldImapDict.keySet()) {
                Object spec = oldImapDict.get(oldName);
                String newName = migrationDict.get(oldName);
                // Keys with no rename entry, such as names of files that were skipped, are copied
                // unchanged along with their spec.
                if (newName != null)
                    oldName = newName;
                newImapDict.put(oldName, spec);
            }
            String bonText = BKJsonWriter.stringWithDict(newImapDict);
            BKString.writeStringToFile(bonText, bonPath);
        }
    }

    public static boolean isMigrationRequiredForBookAtPath(String bookPath) {
        String bonPath = new java.io.File(bookPath, "book.bon").getPath();
        Object value = BKBonParser.parseContentsOfFile(bonPath);
        if (value instanceof HashMap) {
            // A book.bon without sbml-version counts as "1.8" and so needs migration; for example
            // "1.9" gives true and "2.0" gives false.
            String version = BKHashMap.getStringForKey((HashMap)value, "sbml-version", "1.8");
            if (BKString.getFloatValue(version) < 2.0)
                return true;
        }
        // If book.bon does not parse to a HashMap, the result is false and the book is not
        // migrated.
        return false;
    }

    // private

    private static HashMap<String,String> migrateImageFilesInDirectoryPath(String directoryPath) {
        HashMap<String,String> migrationDict = new HashMap<String, String>(256);
        String[] fileNames = new java.io.File(directoryPath).list();
        // File.list returns null when the folder does not exist or cannot be read; the result is
        // then an empty map.
        if (fileNames != null) {
            for (String fileName : new java.io.File(directoryPath).list()) {
                // Subdirectories are neither renamed nor entered.
                if (new java.io.File(directoryPath, fileName).isFile()) {
                    // 이미 신규 형식(@해상도)으로 된 파일은 건너뛴다.
                    String fileNameWithoutExt = BKString.getStringByDeletingPathExtension(fileName);
                    // An '@' second from the end of the stem marks the new format, as in
                    // "logo-uuu0@m"; in "logo@2x" the '@' is third from the end, so that file is
                    // still migrated.
                    if (fileNameWithoutExt.length() >= 2 && fileNameWithoutExt.charAt(fileNameWithoutExt.length() - 2) == '@')
                        continue;
                    // 파일명에 숨겨져 있던 레이아웃 정보를 추출한다.
                    String role = "uuu0";
                    String density = "m";

                    // @2x, @3x 해상도 접미사를 추출한다.
                    if (fileNameWithoutExt.endsWith("@2x") || fileNameWithoutExt.endsWith("@3x")) {
                        // The digit decides density: "@2x" gives "x", "@3x" gives "u", and a stem
                        // with neither suffix keeps "m".
                        char l = fileNameWithoutExt.charAt(fileNameWithoutExt.length() - 2);
                        if (l == '2') {
                            density = "x";
                        } else {
                            density = "u";
                        }
                        fileNameWithoutExt = fileNameWithoutExt.substring(0, fileNameWithoutExt.length() - 3);
                    }

                    // No suffix here can match a name meant for a later branch: "-fhp" does not
                    // end in "-p" or "-fh", and "-fl" does not end in "-f", so each form reaches
                    // its own branch.
                    if ((fileNameWithoutExt.endsWith("-f") || fileNameWithoutExt.endsWith("-p"))) {
                        // case : -f 또는 -p
                        char o = fileNameWithoutExt.charAt(fileNameWithoutExt.length() - 1);
                        role = String.format("%cuu0", o);
                        fileNameWithoutExt = fileNameWithoutExt.substring(0, fileNameWithoutExt.length() - 2);
                    } else if (fileNameWithoutExt.endsWith("-fh")) {
                        // case : -fh
                        role = "fhu0";
                        fileNameWithoutExt = fileNameWithoutExt.substring(0, fileNameWithoutExt.length() - 3);
                    } else if (fileNameWithoutExt.endsWith("-fhp") || fileNameWithoutExt.endsWith("-fhl")) {
                        // case : -fhp 또는 -fhl
                        char o = fileNameWithoutExt.charAt(fileNameWithoutExt.length() - 1);
                        role = String.format("fh%c0", o);
                        fileNameWithoutExt = fileNameWithoutExt.substring(0, fileNameWithoutExt.length() - 4);
                    } else if (fileNameWithoutExt.endsWith("-fp") || fileNameWithoutExt.endsWith("-fl") || fileNameWithoutExt.endsWith("-pp") || fileNameWithoutExt.endsWith("-pl")) {
                        // case : -fp, -fl, -pp, -pl
                        char s = fileNameWithoutExt.charAt(fileNameWithoutExt.length() - 2);
                        char o = fileNameWithoutExt.charAt(fileNameWithoutExt.length() - 1);
                        // The two letters fill the first and third role slots, so "-pl" yields
                        // "pul0" and "-fp" yields "fup0".
                        role = String.format("%cu%c0", s, o);
                        fileNameWithoutExt = fileNameWithoutExt.substring(0, fileNameWithoutExt.length() - 3);
                    }

                    // 새로운 파일명을 조립하여 마이그레이션을 수행한다.
                    String newFileName = String.format("%s-%s@%s.%s", fileNameWithoutExt, role, density, BKString.getPathExtension(fileName));
                    BKFileManager.moveItemAtPath(BKString.getStringByAppendingPathComponent(directoryPath, fileName), BKString.getStringByAppendingPathComponent(directoryPath, newFileName));
                    // Keys are the original file names, which the imap.bon rewrite looks up to
                    // rename its entries.
                    migrationDict.put(fileName, newFileName);
                }
            }
        }
        return migrationDict;
    }
}
