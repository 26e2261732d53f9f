/*
 * Subclasses share this list holder. setFileList keeps the list reference it is given rather than
 * a copy. The list starts out empty and is null only if null is set.
 */
package app.iptv.core.common.utils.singletons;

import com.zenvizo.xtreamproiptv.ndplayer.models.FileModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of files of one kind that the local media list hands to the file player.
 */
public abstract class FileListSingleton {
    private List<FileModel> fileList = new ArrayList<>();

    public List<FileModel> getFileList() {
        return fileList;
    }

    public void setFileList(List<FileModel> fileList) {
        this.fileList = fileList;
    }
}
