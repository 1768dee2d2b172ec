/*
 * Describes one part of an audio book as four strings: file info, part name, file type and part
 * number. Only fileInfo and partName have getters.
 */
package eco.app.libropia.v2.mylib.model;

public class MyLibAudioBookVO {

    private String fileInfo;
    private String partName;
    private String fileType;
    private String partNum;

    public String getFileInfo() {
        return fileInfo;
    }

    public void setFileInfo(String fileInfo) {
        this.fileInfo = fileInfo;
    }

    public String getPartName() {
        return partName;
    }

    public void setPartName(String partName) {
        this.partName = partName;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setPartNum(String partNum) {
        this.partNum = partNum;
    }
}
