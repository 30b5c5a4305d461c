package com.bridatix.asp.util;

import android.content.SharedPreferences;
import android.os.Looper;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.datamodel.filebrowser.ASP10File;
import com.bridatix.asp.datamodel.filebrowser.LocalASPFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for moving, deleting and describing files, with short retry loops for opening
 * streams and reading lengths.
 */
public class CacheDirectoryUtils {
	private static final Logger logger = LoggerFactory.getLogger(CacheDirectoryUtils.class);

	/**
	 * Moves fileIn to fileOut and returns the file actually written, which differs from fileOut
	 * when that name is already taken. A plain rename is tried first. If it fails, the file is
	 * copied and the source deleted. If the source cannot be deleted, the copy is removed and an
	 * IOException is thrown, so only one of the two files remains.
	 */
	public static File moveFile(File fileIn, File fileOut) throws IOException {

		if (fileOut.exists()) {
			// The destination file already exists.
			String filenameWithoutExtension = fileOut.getAbsolutePath();

			String baseName = FilenameUtils.getBaseName(filenameWithoutExtension);
			String extension = FilenameUtils.getExtension(filenameWithoutExtension);
			String fullPath = FilenameUtils.getFullPath(filenameWithoutExtension);

			String defaultExtension;
			if (StringUtils.isEmpty(extension)) {
				defaultExtension = "";
			} else {
				defaultExtension = "." + extension;
			}

			// Create a new file name
			int counter = 1;

			// The base name stays fixed and only the counter changes. If "a.jpg" exists, the names
			// tried are "a(1).jpg", "a(2).jpg" and so on until a free one is found. A name with no
			// extension gets no trailing dot.
			while (fileOut.exists()) {
				fileOut = new File(fullPath, baseName + "(" + counter + ")" + defaultExtension);
				counter++;
			}
		}

		// Now we have a proper destination.
		logger.debug("Moving {} to {}", fileIn.getAbsolutePath(), fileOut.getAbsolutePath());
		// File.renameTo fails, for example, across file systems, so the fallback is a byte copy.
		if (!fileIn.renameTo(fileOut)) {
			logger.debug("Copying {} to {}", fileIn.getAbsolutePath(), fileOut.getAbsolutePath());
			FileOutputStream fileOutputStream = null;
			FileInputStream fileInputStream = null;
			try {
                // folder is not existed.
                String parentName = fileOut.getParent();
                File parentDir = new File(parentName);
                logger.debug("parentName {} , parentDir.exists() {}", parentName, parentDir.exists());
                // The copy needs the destination's parent directory to exist, so it is created
                // here.
                if (!parentDir.exists()) {
                    parentDir.mkdirs();
                }
                fileInputStream = openInputStreamWithRetry(fileIn);
                fileOutputStream = openOutputStreamWithRetry(fileOut, false);
				IOUtils.copy(fileInputStream, fileOutputStream);
			} finally {
				IOUtils.closeQuietly(fileOutputStream);
				IOUtils.closeQuietly(fileInputStream);
			}

			// A length mismatch means the copy is incomplete. The source is kept, and the partial
			// copy is left in place.
			if (fileIn.length() != fileOut.length()) {
				throw new IOException("Failed to copy full contents from '" + fileIn + "' to '" + fileOut + "'");
			}

			// Copying sets a new modification time, so the source's time is carried over.
			fileOut.setLastModified(fileIn.lastModified());
			if (!fileIn.delete()) {
				FileUtils.deleteQuietly(fileOut);
				throw new IOException("Failed to delete original file '" + fileIn + "' after copy to '" + fileOut + "'");
			}
		}
		return fileOut;
	}

	/**
	 * Commits on the calling thread and returns commit()'s result, so a read right after it (the
	 * push code saves a registration id and then posts it) sees the new values.
	 */
	public static boolean commitEditor(final SharedPreferences.Editor editor) {
		return editor.commit();
	}

	/**
	 * Runs commit() on the shared background pool. It always returns true right away, before the
	 * commit has run, and the commit result is discarded.
	 */
	public static boolean commitAsync(final SharedPreferences.Editor editor) {
		BackgroundExecutor.getExecutor().execute(
				new Runnable() {
					@Override
					public void run() {
						editor.commit();
					}
				});
		return true;
	}

	/**
	 * Children are removed first because File.delete fails on a non-empty directory. Failures are
	 * ignored.
	 */
	public static void deleteRecursively(File file) {
		deleteChildren(file);
		file.delete();
	}

	public static void deleteChildren(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			// listFiles returns null on an I/O error.
			if (children != null) {
				for (File child : children) {
					deleteRecursively(child);
				}
			}
		}
	}

	/**
     * Return a string identifying the given file: the absolute path of a local file,
     * the path of an ASP10 file, or otherwise its name followed by its length.
     * @param ASPFile remoteFile the file to describe
     * @return String the description, or an empty string for null
     */	
	public static String describe(ASPFile remoteFile) {
		if (remoteFile == null) {
			return "";
		} else if (remoteFile instanceof LocalASPFile) {
			LocalASPFile localASPFile = (LocalASPFile) remoteFile;
			return localASPFile.getFile().getAbsolutePath();
		} else if (remoteFile instanceof ASP10File) {
			ASP10File asp10file = (ASP10File)remoteFile;
			return asp10file.getPath();
		} else {
			// Example: a file named "a.txt" of 42 bytes gives "a.txt.42".
			return remoteFile.getName() + "." + remoteFile.length();
		}
	}
	
	/**
	 * Makes the directory when it is missing; a failure is only logged.
	 */
	public static void ensureExists(File dir) {
		if (!dir.exists() && !dir.mkdirs()) {
			logger.warn("Cannot make directory {}", dir.getAbsolutePath());
		}
	}

	/**
	 * Readies a working directory at start-up: makes it if missing and removes the files left in
	 * its .tmp directory. A null directory (external storage not mounted) is skipped.
	 */
	public static void prepareDirectory(File dir) {
		if (dir != null) {
			ensureExists(dir);
			clearTmpFiles(dir);
		}
	}

	/**
	 * Remove tmp files from the .tmp directory inside the given directory.
	 * Do not remove .nomedia files.
	 * @param cacheDir the directory containing the .tmp directory
	 */
	public static void clearTmpFiles(File cacheDir) {
		File tmp = new File(cacheDir, ".tmp");
		
		if (tmp.isDirectory()) {
			File[] files = tmp.listFiles();
			for (int i=0; files != null && i<files.length; i++) {
			// Only delete files that are not .nomedia
			if (!"nomedia".equalsIgnoreCase(FilenameUtils.getExtension(files[i].getName()))) {
				try {
					files[i].delete();
                  } catch (Exception ex) {
                      ex.printStackTrace();
                  }
              }
           }
		}
	}

    /**
     * Makes up to three attempts. A 100 ms pause between attempts happens only off the main
     * thread, so the UI thread is never put to sleep. After the third failure,
     * FileNotFoundException is thrown.
     */
    private static FileInputStream openInputStreamWithRetry(final File file) throws FileNotFoundException {
        if (file == null)
            throw new FileNotFoundException();

        FileInputStream stream = null;
        int counter=0;

        do {
            try {
                if (counter < 3)
                    stream = new FileInputStream(file);
            } catch (FileNotFoundException ex) {
                stream = null;

                if (Looper.myLooper() != Looper.getMainLooper()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        } while ((stream == null) && (++counter<3));

        if (counter >= 3) {
            throw new FileNotFoundException();
        }

        return stream;
    }

    /**
     * Same retry rules as openInputStreamWithRetry: three attempts, with the pause only off the
     * main thread.
     */
    public static FileOutputStream openOutputStreamWithRetry(final File file, boolean append) throws FileNotFoundException {
        if (file == null)
            throw new FileNotFoundException();

        FileOutputStream stream = null;
        int counter=0;

        do {
            try {
                if (counter < 3)
                    stream = new FileOutputStream(file, append);
            } catch (FileNotFoundException ex) {
                stream = null;

                if (Looper.myLooper() != Looper.getMainLooper()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        } while ((stream == null) && (++counter<3));

        if (counter >= 3) {
            throw new FileNotFoundException();
        }

        return stream;
    }

    /**
     * Returns 0 for null. A zero length is read again up to three times. The 100 ms pause happens
     * only when length() throws, and only off the main thread.
     */
    public static long getLengthWithRetry(final File file) {
        if (file == null)
            return 0L;

        long len = file.length();

        if (len > 0)
            return len;

        for (int counter=0; counter<3; counter++) {
            try {
                len = file.length();

                if (len > 0)
                    return len;
            } catch (Exception ex) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }

        return len;
    }

    /**
     * Compare two files using a very rudimentary method
     *
     * @param source The source File
     * @param target The target File
     *
     * @return true if the target exists and both files have the same length, otherwise false
     */
	@SuppressWarnings("UnusedDeclaration")
	public static boolean hasSameLength(File source, File target) {
        return target.exists()
				&& source.length() == target.length();
    }
}
