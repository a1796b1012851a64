package cn.valvonex.messenger.Utility;

import android.content.Context;
import android.os.Looper;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;
import jcifs.smb.SmbFileOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;

import app.util.AppUtils;

public class HybridFile {
    /**
     * The local target; null when this object wraps an SMB file.
     */
    File file;

    public HybridFile(HybridFile parent, String child) throws MalformedURLException, UnknownHostException {
        // The child takes the parent's kind: a local parent gives a local child, otherwise the
        // parent's SmbFile is the base of the new SmbFile.
        if (parent.getUnderlyingObject() instanceof File) {
            this.file = new File((File) parent.getUnderlyingObject(), child);
        } else {
            AppUtils.doNothing(Looper.getMainLooper().getThread() != Thread.currentThread());
            this.smbFile = new SmbFile((SmbFile) parent.getUnderlyingObject(), child);
        }
    }

    public HybridFile(SmbFile smbFile) {
        AppUtils.doNothing(Looper.getMainLooper().getThread() != Thread.currentThread());
        this.smbFile = smbFile;
    }

    public HybridFile(SmbFile dir, String path) throws MalformedURLException, UnknownHostException {
        AppUtils.doNothing(Looper.getMainLooper().getThread() != Thread.currentThread());
        this.smbFile = new SmbFile(dir, path);
    }

    public HybridFile(File file) {
        this.file = file;
    }

    public HybridFile(File dir, String path) {
        this.file = new File(dir, path);
    }

    public HybridFile(String path, Context context) throws MalformedURLException {
        if (path == null) {
            throw new NullPointerException();
        }
        if (path.startsWith("smb://")) {
            AppUtils.doNothing(Looper.getMainLooper().getThread() != Thread.currentThread());
            this.smbFile = new SmbFile(path, NasUtility.getSmbAuth(context));
        } else {
            this.file = new File(path);
        }
    }

    /**
     * Chooses between SMB and local the same way as the single-path constructor, but by dirPath,
     * with path resolved as a child of it.
     */
    public HybridFile(String dirPath, String path, Context context) throws MalformedURLException, UnknownHostException {
        if (dirPath == null) {
            throw new NullPointerException();
        }
        if (dirPath.startsWith("smb://")) {
            AppUtils.doNothing(Looper.getMainLooper().getThread() != Thread.currentThread());
            this.smbFile = new SmbFile(dirPath, path, NasUtility.getSmbAuth(context));
        } else {
            this.file = new File(dirPath, path);
        }
    }

    public boolean canRead() throws SmbException {
        return file != null ? file.canRead() : smbFile.canRead();
    }

    public InputStream openInputStream() throws FileNotFoundException, SmbException, MalformedURLException, UnknownHostException {
        return file != null ? new FileInputStream(file) : new SmbFileInputStream(smbFile);
    }

    /**
     * For SMB, success is true whenever createNewFile returns without throwing. Local files return
     * File.createNewFile's own result, which is false if the file already existed. Any IOException
     * is printed and gives false.
     */
    public boolean createFile() {
        try {
            if (smbFile != null) {
                smbFile.createNewFile();
                return true;
            }

            if (file != null) {
                return file.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public OutputStream openOutputStream() throws FileNotFoundException, SmbException, MalformedURLException, UnknownHostException {
        return openOutputStream(false);
    }

    /**
     * With append true, writes go after the existing content; with false, the file is truncated.
     * Returns null only when neither target is set.
     */
    public OutputStream openOutputStream(boolean append) throws FileNotFoundException, SmbException, MalformedURLException, UnknownHostException {
        if (file != null) {
            return new FileOutputStream(file, append);
        }
        if (smbFile != null) {
            return new SmbFileOutputStream(smbFile, append);
        }
        return null;
    }

    /**
     * SMB deletion reports true unless it throws. Local deletion returns File.delete's result.
     */
    public boolean delete() {
        try {
            if (smbFile != null) {
                smbFile.delete();
                return true;
            }

            if (file != null) {
                return file.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * An error during the SMB existence check is printed and reported as false, so a network
     * failure looks the same as a missing file.
     */
    public boolean exists() {
        try {
            if (file != null) {
                return file.exists();
            }
            if (smbFile != null) {
                return smbFile.exists();
            }
        } catch (SmbException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * For SMB this returns the URL-form path from SmbFile.getPath, not a resolved absolute path.
     */
    public String getAbsolutePath() {
        return file != null ? file.getAbsolutePath() : smbFile.getPath();
    }

    public String getCanonicalPath() throws IOException {
        return file != null ? file.getCanonicalPath() : smbFile.getCanonicalPath();
    }

    /**
     * Returns the wrapped File or SmbFile, or null if neither is set. The child constructor and
     * renameTo branch on its runtime type.
     */
    public Object getUnderlyingObject() {
        return file != null ? file : smbFile;
    }

    public String getName() {
        if (file != null) {
            return file.getName();
        }
        if (smbFile != null) {
            return smbFile.getName();
        }
        return null;
    }

    public boolean isDirectory() throws SmbException {
        return file != null ? file.isDirectory() : smbFile.isDirectory();
    }

    public boolean isFile() throws SmbException {
        return file != null ? file.isFile() : smbFile.isFile();
    }

    public long lastModified() throws SmbException {
        return file != null ? file.lastModified() : smbFile.lastModified();
    }

    /**
     * Returns 0 when neither target is set.
     */
    public long length() throws SmbException {
        if (file != null) {
            return file.length();
        }
        if (smbFile != null) {
            return smbFile.length();
        }
        return 0;
    }

    public String[] list() throws SmbException{
        return file != null ? file.list() : smbFile.list();
    }

    /**
     * The element type follows the wrapped kind: File[] for local and SmbFile[] for SMB, so
     * callers must check the runtime type.
     */
    public Object[] listFiles() throws SmbException {
        return file != null ? file.listFiles() : smbFile.listFiles();
    }

    /**
     * Local mkdirs returns false when nothing was created, which includes a directory that already
     * exists. SMB reports true unless mkdirs throws.
     */
    public boolean mkdirs() {
        if (file != null) {
            return file.mkdirs();
        }
        try {
            smbFile.mkdirs();
            return true;
        } catch (SmbException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Renames only within one kind, both local or both SMB, and throws IllegalArgumentException
     * for a mix. A null dest, or a wrapper with neither target, throws NullPointerException. For
     * SMB, a thrown SmbException is printed and gives false.
     */
    public boolean renameTo(HybridFile dest) {
        if (dest == null || file == null && smbFile == null) {
            throw new NullPointerException();
        }
        Object destObj = dest.getUnderlyingObject();
        if (file != null) {
            if (destObj instanceof File) {
                return file.renameTo((File) destObj);
            } else {
                throw new IllegalArgumentException();
            }
        } else {
            if (destObj instanceof SmbFile) {
                try {
                    smbFile.renameTo((SmbFile) destObj);
                } catch (SmbException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    /**
     * The SMB target; null when this object wraps a local file.
     */
    SmbFile smbFile;
}
